/*
 * Robolectric test of the GIF history screen. It makes small real GIFs with ffmpeg in the external
 * "GIF Maker" folder, records them through Utility.insertHistory, and then rebuilds the activity
 * so that the list is read from the database. row() forces a layout of the RecyclerView before it
 * fetches a view holder, and name() and delete() build on it. The single test walks the empty
 * state, newest-first order, the share and open intents, and deletion back down to the empty
 * state.
 */
package com.valrario.tools.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrario.tools.R;
import com.valrario.tools.TestSupport;
import com.valrario.tools.database.DatabaseHandler;
import com.valrario.tools.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GifHistoryActivityTest {

    /**
     * Runs ffmpeg through TestSupport.run with the lavfi testsrc source, making a 32x24, 5 fps,
     * one-second clip; -y overwrites a file left by an earlier run, and mkdirs is needed because
     * the folder may not exist yet.
     */
    static File gif(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "GIF Maker/" + name);
        f.getParentFile().mkdirs();
        TestSupport.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=32x24:rate=5", "-t", "1", f.toString());
        return f;
    }

    private RecyclerView list;

    /**
     * Idles the main looper first so posted adapter changes (such as a removal) are applied, then
     * measures and lays out 1000x2000 so that the holder at position i exists;
     * findViewHolderForAdapterPosition returns null for rows that were never laid out.
     */
    private View row(int i) {
        shadowOf(getMainLooper()).idle();
        list.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Clicks the row's delete button, confirms with the latest dialog's positive button, then
     * idles so the removal and the list update run before the next assertion.
     */
    private void delete(int i) {
        row(i).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsOpensAndDeletesHistoryNewestFirst() throws Exception {
        TestSupport.clearFileProviderRoots();
        File a = gif("a.gif"), b = gif("b.gif");
        GifHistoryActivity activity = Robolectric.buildActivity(GifHistoryActivity.class).setup().get();
        // The first instance is built while the history is empty, so the empty-state text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview).getVisibility());
        Utility.insertHistory(activity, a);
        Utility.insertHistory(activity, b);
        // Built again because the rows are read when the activity is set up; the first instance
        // would not see the two inserts.
        activity = Robolectric.buildActivity(GifHistoryActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // b was inserted after a, so it comes first.
        assertEquals("b.gif", name(0));
        assertEquals("a.gif", name(1));
        assertTrue(row(0).findViewById(R.id.gifImageView).getBackground() instanceof GifDrawable);

        row(0).findViewById(R.id.share).performClick();
        assertEquals("image/*", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Row 1 is a.gif, so the player must get a's path along with from=history.
        row(1).findViewById(R.id.parent_rl).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(a.toString(), play.getStringExtra("filepath"));
        assertEquals("history", play.getStringExtra("from"));

        delete(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a.gif", name(0));
        // After b is deleted, the one database entry left is a.
        assertEquals(a, new DatabaseHandler(activity).getHistory().get(0).getFilePath());
        delete(0);
        assertEquals(0, new DatabaseHandler(activity).getHistory().size());
        // Deleting the last row brings back the empty text and hides the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
