package com.valrario.tools.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Extends ContextWrapper so getSystemService resolves through the wrapped context. Construction
 * needs API 26 because it creates the channel.
 */
public class NotificationUtils extends ContextWrapper {

    private NotificationManager mManager;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationUtils(Context context) {
        super(context);
        // Recreating a channel with an existing id does not reset it, so constructing this
        // repeatedly is harmless.
        createChannels();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(ConstantsVar.ANDROID_CHANNEL_ID, ConstantsVar.ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        androidChannel.setShowBadge(false);
        // A null sound together with IMPORTANCE_LOW keeps posts on this channel silent.
        androidChannel.setSound(null, null);
        androidChannel.setBypassDnd(true);
        androidChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

        getManager().createNotificationChannel(androidChannel);
    }

    /**
     * Looked up once and cached for later calls.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}
