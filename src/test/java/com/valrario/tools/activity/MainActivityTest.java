/*
 * Tests the home screen. setUp grants storage permissions, plants a stale "old.mp4" in the
 * screen-recording folder, and builds the activity through a controller kept for recreate(). The
 * tests cover folder creation and the clearing of old recordings at start, the back-press rating
 * dialog, camera capture into VideoTrimActivity (with a corrupt result and a recreate during
 * capture), the permission request when the camera is denied, and a gallery pick whose path is
 * read through a content-resolver cursor.
 */
package com.valrario.tools.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.valrario.tools.utility.ConstantsVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.valrario.tools.TestSupport.clearFileProviderRoots;
import static com.valrario.tools.TestSupport.grantStoragePermissions;
import static com.valrario.tools.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can recreate the activity the way rotation or process death would.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        grantStoragePermissions();
        clearFileProviderRoots();
        // Created before setup so the start code has a file to clear; the first test expects the
        // folder to be empty afterwards.
        new File(ConstantsVar.getScreenRecordingDirName(), "old.mp4").createNewFile();
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @Test
    public void startMakesTheWorkingFoldersAndBackAsksForARating() {
        assertTrue(new File(ConstantsVar.getCameraCaptureDirName()).isDirectory());
        assertTrue(new File(ConstantsVar.getSaveTempVideo()).isDirectory());
        assertTrue(new File(ConstantsVar.getSaveTempImage()).isDirectory());
        // The planted old.mp4 is gone once the activity has started.
        assertEquals(0, new File(ConstantsVar.getScreenRecordingDirName()).list().length);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Declining on the rating dialog closes the home screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraVideoOpensTheTrimScreen() throws Exception {
        // The null argument stands for the clicked View of a click handler.
        activity.openVideoCapture(null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The camera gets a 20-second limit and writes through a FileProvider content URI with
        // this authority.
        assertEquals(20, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.valrario.tools.provider", output.getAuthority());

        File[] captureDir = new File(ConstantsVar.getCameraCaptureDirName()).listFiles();
        // Nothing is in the capture folder yet; the test writes the clip under the URI's last path
        // segment, where the camera would.
        assertEquals(0, captureDir.length);
        File videoFile = new File(ConstantsVar.getCameraCaptureDirName(), output.getLastPathSegment());
        video(videoFile, 2);
        // Request code 100 with null data: the activity has to remember the output file itself,
        // since the result carries no URI.
        activity.onActivityResult(100, android.app.Activity.RESULT_OK, null);
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(videoFile.toString(), trim.getStringExtra("filepath"));

        // Truncated to zero bytes, the same file is reported as corrupted instead of opening the
        // trim screen.
        new FileOutputStream(videoFile).close();
        activity.onActivityResult(100, android.app.Activity.RESULT_OK, null);
        assertEquals("Your video is corrupted !!!", ShadowToast.getTextOfLatestToast());

        // the screen is made again (rotation, process death) while the camera records
        activity.openVideoCapture(null);
        output = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        videoFile = video(new File(ConstantsVar.getCameraCaptureDirName(), output.getLastPathSegment()), 1);
        // The result goes to the recreated instance, so the pending output path must survive
        // recreation for the filepath to match.
        activity = controller.recreate().get();
        activity.onActivityResult(100, android.app.Activity.RESULT_OK, null);
        assertEquals(videoFile.toString(), shadowOf(activity).getNextStartedActivity().getStringExtra("filepath"));
    }

    @Test
    public void cameraBeforeThePermissionsAreGrantedAsksForThem() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Keeps any request made during setup so assertNotSame proves openVideoCapture made a new
        // one.
        ShadowActivity.PermissionsRequest atStart = shadowOf(fresh).getLastRequestedPermission();
        fresh.openVideoCapture(null);
        assertNotSame(atStart, shadowOf(fresh).getLastRequestedPermission());
    }

    @Test
    public void galleryVideoOpensTheTrimScreenWithItsPath() throws Exception {
        activity.pickFromGallery(null);
        // The gallery pick uses request code 200.
        assertEquals(200, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File videoFile = video(new File(ConstantsVar.getParentPath(), "DCIM/clip.mp4"), 2);
        Uri picked = Uri.parse("content://gallery/video/7");
        RoboCursor cursor = new RoboCursor();
        // A one-row cursor with the DATA column answers the query for the picked URI with the real
        // file path.
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][]{{videoFile.toString()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);
        activity.onActivityResult(200, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(videoFile.toString(), shadowOf(activity).getNextStartedActivity().getStringExtra("filepath"));

        // A result with no data URI gives the retry toast.
        activity.onActivityResult(200, android.app.Activity.RESULT_OK, new Intent());
        assertEquals("Please select again !!!", ShadowToast.getTextOfLatestToast());
    }
}
