/*
 * Stores the application instance in a static field, then constructs AdManager with it and calls
 * AdManager.interstitialAds, all before any activity starts.
 */
package com.valrario.tools.utility;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the app context for ConstantsVar and Utility, and constructs AdManager
 * before any activity runs, since AdManager's static calls need that.
 */
@SuppressLint("StaticFieldLeak")
public class MyAppClass extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        new AdManager(this);
        AdManager.interstitialAds();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
