/*
 * Follows screen recording from start to end. MainActivity asks for capture with request code 9161
 * and, on OK, finishes and starts ScreenRecordService. The service posts a notification on
 * ConstantsVar.ANDROID_CHANNEL_ID whose "Stop" action, replayed as a start command, removes the
 * notification and reopens MainActivity with from=capture and the recording path. MainActivity,
 * opened with that intent, then forwards the file to VideoTrimActivity.
 */
package com.valrario.tools.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrario.tools.activity.MainActivity;
import com.valrario.tools.activity.VideoTrimActivity;
import com.valrario.tools.utility.ConstantsVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static com.valrario.tools.TestSupport.grantStoragePermissions;
import static com.valrario.tools.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {

    @Test
    public void recordingStopsIntoTheTrimScreen() throws Exception {
        grantStoragePermissions();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.recordScreen(null);
        assertEquals(9161, shadowOf(home).getNextStartedActivityForResult().requestCode);
        home.onActivityResult(9161, Activity.RESULT_OK, new Intent());
        assertTrue(home.isFinishing());

        Intent start = shadowOf(home).getNextStartedService();
        ServiceController<ScreenRecordService> controller = Robolectric.buildService(ScreenRecordService.class, start);
        // The first start command uses flags 0 and startId 1; the service is built from the intent
        // MainActivity started.
        ScreenRecordService service = controller.create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(ConstantsVar.ANDROID_CHANNEL_ID, notification.getChannelId());
        assertEquals("Stop", notification.actions[0].title);

        // The saved intent is taken from the Stop action's PendingIntent and delivered as a second
        // command, like a tap on Stop.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        Intent back = shadowOf(service).getNextStartedActivity();
        assertEquals("capture", back.getStringExtra("from"));
        File recorded = new File(back.getStringExtra("filepath"));
        assertEquals(new File(ConstantsVar.getScreenRecordingDirName()), recorded.getParentFile());
        // Request code 100, the camera code MainActivity uses, is not handled by CaptureHelper.
        assertFalse(CaptureHelper.handleActivityResult(home, 100, Activity.RESULT_OK, new Intent()));

        // A real 2 s clip is written at the recorded path before reopening, since a zero-length
        // file is reported as corrupted instead of being opened in the trim screen.
        video(recorded, 2);
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        Intent trim = shadowOf(reopened).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(recorded.toString(), trim.getStringExtra("filepath"));
    }
}
