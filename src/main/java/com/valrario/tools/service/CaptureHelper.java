package com.valrario.tools.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Asks the system for screen capture consent and, once granted, hands the result to
 * ScreenRecordService, which does the recording.
 */
public class CaptureHelper {

    /**
     * Request code of the consent screen; MainActivity matches it in onActivityResult.
     */
    public static final int CAPTURE_REQUEST_CODE = 9161;

    private CaptureHelper() {
    }

    /**
     * Opens the system's screen capture consent screen. The answer comes back to the activity's
     * onActivityResult with CAPTURE_REQUEST_CODE.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void fireCaptureIntent(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            return;
        }
        Intent captureIntent = manager.createScreenCaptureIntent();
        activity.startActivityForResult(captureIntent, CAPTURE_REQUEST_CODE);
    }

    /**
     * Starts ScreenRecordService when the consent was granted. Answers true only when the result
     * was handled here, that is for CAPTURE_REQUEST_CODE with RESULT_OK; any other request code,
     * or a refused consent, answers false.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        Intent service = new Intent(activity, ScreenRecordService.class);
        service.setAction(ScreenRecordService.ACTION_START);
        service.putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode);
        service.putExtra(ScreenRecordService.EXTRA_RESULT_DATA, data);
        ContextCompat.startForegroundService(activity, service);
        return true;
    }
}
