/*
 * Shows a GIF file named by the launching intent and lets the user share it. onCreate reads the
 * "filepath" extra into the file field, which every share handler then reuses. Each share button
 * checks that the file still exists, builds an ACTION_SEND intent through shareIntentCreate, and
 * then either pins that intent to one app package or wraps it in a chooser. An interstitial ad is
 * requested on arrival from the trim screen and again each time a share intent is built.
 */
package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrario.tools.R;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from the "filepath" extra; the title, the preview and all share actions
     * read this same File.
     */
    File file ;
    TextView title ;
    /**
     * Kept for the FileProvider and resource lookups in shareIntentCreate.
     */
    Activity activity ;
    GifImageView gifImageView ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_view);
        activity = this ;
        file   = new File(getIntent().getStringExtra("filepath"));

        // The "from" extra is compared ignoring case, so only a value of trim in any letter case
        // triggers interstitial 1 here.
        if (getIntent().getStringExtra("from").equalsIgnoreCase("trim")){
            AdManager.interstitialShow(1);
        }
        title = findViewById(R.id.title);
        title.setText(file.getName());

        gifImageView = findViewById(R.id.gifImageView);
        AdManager.bannerAds(findViewById(R.id.layout_bannerAds));
        try {
            // The GIF is set as the view's background drawable rather than its image content.
            GifDrawable gifDrawable = new GifDrawable(file);
            gifImageView.setBackground(gifDrawable);

        } catch (IOException e) {
            e.printStackTrace();
            // When the GIF cannot be decoded or read, the IOException lands here and the view
            // falls back to a static mipmap background.
            gifImageView.setBackgroundResource(R.mipmap.loading);
        }
        // All five buttons share one listener, and onClick tells them apart by view id.
        findViewById(R.id.iv_backpress).setOnClickListener(this);
        findViewById(R.id.facebook_iv).setOnClickListener(this);
        findViewById(R.id.whatsapp_iv).setOnClickListener(this);
        findViewById(R.id.instaagram_iv).setOnClickListener(this);
        findViewById(R.id.more_iv).setOnClickListener(this);


    }



    @SuppressLint("WrongConstant")
    private Intent shareIntentCreate(){

        // An interstitial is requested on every call, so each share tap asks for an ad before the
        // intent is built.
        AdManager.interstitialShow(3);
        // The authority is the package name plus a string-resource suffix; FileProvider throws if
        // it does not match a provider declared in the manifest.
        Uri gifUri = FileProvider.getUriForFile(activity, activity.getPackageName() + activity.getResources().getString(R.string.file_provider_name), file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The MIME subtype comes from the file's extension; for example, if Utility returns gif
        // for clip.gif, the type becomes image/gif.
        sendIntent.setType("image/" + Utility.getFileExtension(file));
        // Grants the receiving app temporary read access to the content URI, without which it
        // could not open the stream.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download " + getResources().getString(R.string.app_name) + " Application");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Download amazing application to create " + getResources().getString(R.string.app_name) + " :\nhttp://play.google.com/store/apps/details?id="
                + getPackageName());
        sendIntent.putExtra(Intent.EXTRA_STREAM, gifUri);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return sendIntent;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_backpress:
                super.onBackPressed();
                break;

            case R.id.facebook_iv:
                if (checkFileDownloaded(file)) {

                    Intent sendIntent = shareIntentCreate();
                    // setPackage limits delivery to one app; if that package is absent,
                    // startActivity throws ActivityNotFoundException, which is caught below and
                    // shown as a toast.
                    sendIntent.setPackage("com.facebook.katana");
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage("Facebook not installed !!!");
                    }

                }else {

                    Utility.ToastMassage("File not downloaded !!!");
                }
                break;

            case R.id.whatsapp_iv:

                if (checkFileDownloaded(file)) {

                    Intent sendIntent = shareIntentCreate();
                    sendIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage("WhatsApp not installed !!!");
                    }

                }else {

                    Utility.ToastMassage("File not downloaded !!!");
                }
                break;

            case R.id.instaagram_iv:

                if (checkFileDownloaded(file)) {

                    Intent sendIntent = shareIntentCreate();
                    sendIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage("Instagram not installed !!!");
                    }

                }else {

                    Utility.ToastMassage("File not downloaded !!!");
                }
                break;

                    case R.id.more_iv:

                if (checkFileDownloaded(file)) {
                    // The chooser lets the user pick any app that accepts the intent, so no
                    // package check is needed here.
                    startActivity(Intent.createChooser(shareIntentCreate(), "Share with..."));
                }else {

                    Utility.ToastMassage("File not downloaded !!!");
                }
                break;
        }
    }

    /**
     * Only tests existence; an empty or unreadable file still passes and is handed to the share
     * intent.
     */
    private boolean checkFileDownloaded(File file){

        boolean exist = false;
        if (file.exists()) {
            exist = true;
        }
        return exist ;
    }
}
