/*
 * Tests the GIF player opened with "filepath" and "from" extras. It titles itself with the file
 * name and shares through a chooser that wraps an image/gif intent whose stream is a FileProvider
 * content URI. It then checks the app-specific buttons: a Facebook share that no activity handles
 * gives a toast, and after the file is deleted a WhatsApp share gives "File not downloaded" and
 * starts nothing.
 */
package com.valrario.tools.activity;

import android.content.Intent;
import android.net.Uri;

import com.valrario.tools.R;
import com.valrario.tools.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void showsAndSharesTheGif() throws Exception {
        TestSupport.clearFileProviderRoots();
        File gif = GifHistoryActivityTest.gif("p.gif");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("filepath", gif.toString()).putExtra("from", "history")).setup().get();
        assertEquals("p.gif", ((android.widget.TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.more_iv).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.valrario.tools.provider", uri.getAuthority());
        assertEquals("p.gif", uri.getLastPathSegment());

        // With checkActivities on, starting an intent that nothing resolves fails instead of being
        // recorded, which leads to the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.facebook_iv).performClick();
        assertEquals("Facebook not installed !!!", ShadowToast.getTextOfLatestToast());

        gif.delete();
        activity.findViewById(R.id.whatsapp_iv).performClick();
        assertEquals("File not downloaded !!!", ShadowToast.getTextOfLatestToast());
        // The chooser was already taken at 355, so null here means neither button started
        // anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
