/*
 * Loads and shows Google Mobile Ads banners and interstitials through static methods that share
 * one Context and one InterstitialAd kept in static fields. The constructor must run before any
 * other call, because it sets both fields. Until then, bannerAds and interstitialAds fail inside
 * their try blocks and only print the stack trace. interstitialAds starts a load and reloads after
 * each close, and interstitialShow shows an ad only when one is already loaded.
 */
package com.valrario.tools.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valrario.tools.R;

import java.util.Random;

@SuppressLint("StaticFieldLeak")
public class AdManager {

    private static Context context;
    private static InterstitialAd interstitialAd;

    public AdManager(Context context) {
        AdManager.context = context;
        interstitialAd = new InterstitialAd(context);
    }

    /**
     * Each call adds a new smart banner to the given container. It stays GONE until onAdLoaded, so
     * a failed load leaves no empty space.
     */
    public static void bannerAds(ViewGroup viewGroup) {
        try {
            AdView mAdView = new AdView(context);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(context.getResources().getString(R.string.google_banner_id));
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setVisibility(View.GONE);
            viewGroup.addView(mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void interstitialAds() {
        try {
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.google_interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void interstitialShow(int addCounter) {
        // nextInt needs addCounter above zero and throws outside the try otherwise. Because 0 is
        // mapped to 1, two results lead to a show: with addCounter 5, results 0 and 1 out of 0–4
        // pass, a 2 in 5 chance; with 1, every call passes.
        int random = new Random().nextInt(addCounter);
        if (random == 0) {
            random = 1;
        }
        if (random == 1) {
            try {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                // Requests the next interstitial after every pass, whether one was shown or not.
                interstitialAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
