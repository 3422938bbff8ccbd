/*
 * Robolectric tests of GifEditorActivity's save flow. save wraps the files in
 * ImageSelectionModels, starts the activity with them as "ArrangedImageList", sets the duration
 * seekbar and clicks save. The tests then wait on the main looper for the outcome. Success starts
 * PlayerActivity with a GIF in the save folder, of the expected length and recorded in history. A
 * missing input gives an error toast and starts nothing.
 */
package com.valrario.tools.activity;

import android.content.Intent;
import android.widget.SeekBar;

import com.valrario.tools.R;
import com.valrario.tools.TestSupport;
import com.valrario.tools.database.DatabaseHandler;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.utility.ConstantsVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static com.valrario.tools.TestSupport.waitFor;
import static com.valrario.tools.activity.SelectImageActivityTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GifEditorActivityTest {

    private GifEditorActivity save(File... files) throws Exception {
        ArrayList<ImageSelectionModel> list = new ArrayList<>();
        for (File f : files) {
            ImageSelectionModel m = new ImageSelectionModel();
            m.setImagePath(f);
            list.add(m);
        }
        GifEditorActivity activity = Robolectric.buildActivity(GifEditorActivity.class,
                new Intent().putExtra("ArrangedImageList", list)).setup().get();
        ((SeekBar) activity.findViewById(R.id.duration_seekbar)).setProgress(4);
        activity.findViewById(R.id.btSave).performClick();
        return activity;
    }

    @Test
    public void photosBecomeAGifOfTheChosenLength() throws Exception {
        // Mixes png and jpg inputs in one GIF.
        GifEditorActivity activity = save(photo("a.png", 300, 200, 0), photo("b.jpg", 90, 161, 0), photo("c.png", 64, 64, 0));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        File gif = new File(player.getStringExtra("filepath"));
        assertEquals(new File(ConstantsVar.getParentPath(), ConstantsVar.getSaveDirName()), gif.getParentFile());
        // ffprobe reads the container's duration; 0.15 s of tolerance allows for rounding of frame
        // timing.
        assertEquals(1.5, TestSupport.duration(gif), 0.15);
        // Index 0 of the history must be this file.
        assertEquals(gif, new DatabaseHandler(activity).getHistory().get(0).getFilePath());
    }

    @Test
    public void aMissingPhotoEndsInAnErrorToast() throws Exception {
        // The second input does not exist, so the save fails partway through.
        GifEditorActivity activity = save(photo("a.png", 30, 20, 0), new File("/nonexistent.jpg"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong, Please try again !!!", ShadowToast.getTextOfLatestToast());
        // A failed save starts no player activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
