package com.valrario.tools.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.valrario.tools.R;
import com.valrario.tools.database.DatabaseHandler;
import com.valrario.tools.utility.ConstantsVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static android.media.MediaMetadataRetriever.*;
import static com.valrario.tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Video to GIF (its package is instrumented: System.currentTimeMillis() there is uptimeMillis): the whole video, a slider range cut first, and the range checks. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valrario.tools.activity")
public class VideoTrimActivityTest {

    private VideoTrimActivity activity;

    private void open(int seconds) throws Exception {
        File v = video(new File(ConstantsVar.getParentPath(), "DCIM/v.mp4"), seconds);
        meta(Uri.parse(v.toString()), seconds);
        meta(Uri.fromFile(v), seconds);
        grantStoragePermissions();
        activity = Robolectric.buildActivity(VideoTrimActivity.class,
                new Intent().putExtra("filepath", v.toString())).setup().get();
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The duration is set before onPrepared so the screen reads the clip length when it
        // prepares.
        player.setDuration(seconds * 1000);
        player.getOnPreparedListener().onPrepared(null);
    }

    private void meta(Uri uri, int seconds) {
        DataSource s = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(s, METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(s, METADATA_KEY_VIDEO_HEIGHT, "120");
        // Metadata values are strings; the duration is in milliseconds, such as "6000" for six
        // seconds.
        ShadowMediaMetadataRetriever.addMetadata(s, METADATA_KEY_DURATION, seconds * 1000 + "");
    }

    private void drag(int from, int to) {
        View slider = activity.findViewById(R.id.range_slider);
        for (int[] e : new int[][]{{0, from}, {2, to}, {1, to}}) {
            // Actions 0, 2 and 1 are down, move and up; x is width * percent / 100.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], slider.getWidth() * e[1] / 100f, 9, 0));
        }
    }

    private Intent save() throws Exception {
        activity.findViewById(R.id.btSave).performClick();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda store the started intent.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void savesTheWholeVideoAsAGifOfTheShownSizeAndOpensIt() throws Exception {
        open(2);
        Intent next = save();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("trim", next.getStringExtra("from"));
        File gif = new File(next.getStringExtra("filepath"));
        assertEquals(new File(ConstantsVar.getParentPath(), ConstantsVar.getSaveDirName()), gif.getParentFile());
        byte[] h = Files.readAllBytes(gif.toPath());
        // A GIF stores the logical screen width and height little-endian in bytes 6..9.
        String size = (h[6] & 255 | (h[7] & 255) << 8) + "X" + (h[8] & 255 | (h[9] & 255) << 8);
        // The 160x120 source is expected to come out at 96X72, the same size the screen shows.
        assertEquals("96X72", size);
        assertEquals(size, ((TextView) activity.findViewById(R.id.resolution_textview)).getText().toString());
        assertEquals(gif, new DatabaseHandler(activity).getHistory().get(0).getFilePath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSliderRangeIsCutToItsWholeSecondsAndTheCutBecomesTheGif() throws Exception {
        open(6);
        // The cut's name is predicted now so its metadata can be registered before it exists.
        File cut = new File(ConstantsVar.getSaveTempVideo(), SystemClock.uptimeMillis() + ".mp4");
        meta(Uri.fromFile(cut), 4);
        // The left thumb at 34% of 6000 ms is about 2040 ms; floored to 2 s, with the end at 6 s,
        // that gives a 4 s cut, matching the metadata.
        drag(0, 34);
        // coming back to the screen prepares the video again
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        File gif = new File(save().getStringExtra("filepath"));
        // duration() reads the file's length in seconds, checked to within 0.2 s.
        assertEquals(4, duration(cut), 0.2);
        assertEquals(duration(cut), duration(gif), 0.2);
        // 1920..2040 ms crosses one whole second, so 1000..2000 ms is cut
        open(6);
        cut = new File(ConstantsVar.getSaveTempVideo(), SystemClock.uptimeMillis() + ".mp4");
        meta(Uri.fromFile(cut), 1);
        // 32% and 34% of 6000 ms give 1920 and 2040 ms for the two thumbs.
        drag(0, 32);
        drag(100, 34);
        gif = new File(save().getStringExtra("filepath"));
        assertEquals(1, duration(gif), 0.2);
    }

    @Test
    public void overTwentyOrUnderOneSecondMakesNothing() throws Exception {
        open(22);
        activity.findViewById(R.id.btSave).performClick();
        // 22 seconds is over the limit, so Save only shows a toast.
        assertEquals("You must select less then 21 seconds of video !!!", ShadowToast.getTextOfLatestToast());
        drag(0, 50);
        // 50% and 52% of 22000 ms are 11000 and 11440 ms, both floored to 11 s, giving 0 seconds.
        drag(100, 52);
        activity.findViewById(R.id.btSave).performClick();
        assertEquals("You are selecting 0 second of video !!!", ShadowToast.getTextOfLatestToast());
        // Neither rejected save shows a dialog or starts an activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
