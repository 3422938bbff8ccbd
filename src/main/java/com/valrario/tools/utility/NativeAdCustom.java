/*
 * Builds a native app-install ad inside the given placeholder. The constructor hides the
 * placeholder, inflates the native_ad layout, keeps its asset views in fields and starts one
 * AdLoader request. When the ad arrives, its headline, body, call to action, icon and first image
 * are bound to those views, the ad is registered on the NativeAppInstallAdView, and the views are
 * moved into the placeholder; the AdListener then makes it visible. A failed load is only logged,
 * so the placeholder stays hidden.
 */
package com.valrario.tools.utility;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.valrario.tools.R;

import java.util.List;

public class NativeAdCustom {


    /**
     * Root view the SDK uses to track the ad; the other fields are the asset views registered on
     * it.
     */
    private NativeAppInstallAdView mNativeAppInstallAdView;

    private RelativeLayout mAdParentView;

    private TextView mAdHeadline;

    private TextView mAdBody;

    private ImageView mAdImage;

    private ImageView mAdIcon;

    private Button mAdButton;


    public NativeAdCustom(final Context mContext, final ViewGroup mAdPlaceHolder) {

        mAdPlaceHolder.setVisibility(View.GONE);

        // Inflated without a parent; its views are attached to the placeholder only after an ad
        // loads.
        View mAdView = LayoutInflater.from(mContext).inflate(R.layout.native_ad, null);

        mAdParentView = mAdView.findViewById(R.id.adCardView);
        mNativeAppInstallAdView = mAdView.findViewById(R.id.nativeAppInstallAdView);
        mAdImage = mAdView.findViewById(R.id.appinstall_image);
        mAdIcon = mAdView.findViewById(R.id.appinstall_app_icon);
        mAdHeadline = mAdView.findViewById(R.id.appinstall_headline);
        mAdBody = mAdView.findViewById(R.id.appinstall_body);
        mAdButton = mAdView.findViewById(R.id.appinstall_call_to_action);

        AdLoader.Builder ab = new AdLoader.Builder(mContext, mContext.getString(R.string.native_ad_id));
        ab.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

                // The asset views are registered before setNativeAd below, which needs them in
                // place to track clicks and impressions.
                mNativeAppInstallAdView.setImageView(mAdImage);
                mNativeAppInstallAdView.setIconView(mAdIcon);
                mNativeAppInstallAdView.setHeadlineView(mAdHeadline);
                mNativeAppInstallAdView.setBodyView(mAdBody);
                mNativeAppInstallAdView.setCallToActionView(mAdButton);

                ((TextView) mNativeAppInstallAdView.getHeadlineView()).setText(ad.getHeadline());
                ((TextView) mNativeAppInstallAdView.getBodyView()).setText(ad.getBody());
                ((Button) mNativeAppInstallAdView.getCallToActionView()).setText(ad.getCallToAction());
                ((ImageView) mNativeAppInstallAdView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

                List<NativeAd.Image> im = ad.getImages();
                // An ad may carry no images; the image view then keeps whatever the layout gives
                // it.
                if (im.size() > 0) {
                    ((ImageView) mNativeAppInstallAdView.getImageView()).setImageDrawable(im.get(0).getDrawable());
                }

                mNativeAppInstallAdView.setNativeAd(ad);
                // Clearing each container before adding means it holds only this ad's views.
                mAdParentView.removeAllViews();
                mAdParentView.addView(mNativeAppInstallAdView);
                mAdPlaceHolder.removeAllViews();
                mAdPlaceHolder.addView(mAdParentView);


            }
        });
        ab.withAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdParentView.setVisibility(View.VISIBLE);
                mAdPlaceHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only logged, with an empty tag; the placeholder stays GONE.
                Log.e("", "onAdFailedToLoad: " + errorCode);
            }
        }).build().loadAd(new AdRequest.Builder().addTestDevice("478007FA590FFF9B84AEF991DB5E651E").build());
    }
}
