/*
 * Tests the photo picker. Its static helpers are shared with other tests: photo() writes a blank
 * bitmap as PNG or JPEG by extension and sets its modified time, and rows() lays out a
 * RecyclerView and returns every item view. setUp clears the static folder, image and map fields
 * of ConstantsVar, which keep scan results across activity instances. The first test builds a
 * folder tree, waits for the scan's dialog to close, and checks the folder list, the selection
 * count, the minimum-count rule and the list passed to ImageArrangeActivity. The second checks
 * that a storage root that can't be listed still closes the dialog.
 */
package com.valrario.tools.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrario.tools.R;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.utility.ConstantsVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.valrario.tools.TestSupport.grantStoragePermissions;
import static com.valrario.tools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    /**
     * Writes a w x h ARGB_8888 bitmap at quality 90 (PNG only when the path ends in "png"),
     * creating parent folders, then sets the last-modified time to time milliseconds.
     */
    static File photo(String path, int w, int h, long time) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    .compress(path.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.setLastModified(time);
        return f;
    }

    /**
     * Measures and lays out 1080x1920 so a holder exists for every position; v must be a
     * RecyclerView, and an item outside that area would have no holder and throw here.
     */
    static List<View> rows(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        RecyclerView rv = (RecyclerView) v;
        List<View> list = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            list.add(rv.findViewHolderForAdapterPosition(i).itemView);
        }
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        // These fields are static, so without clearing them one test's scan would leak into the
        // next.
        ConstantsVar.filesFolders.clear();
        ConstantsVar.filesImages.clear();
        ConstantsVar.hashMap.clear();
        grantStoragePermissions();
    }

    @Test
    public void picksPhotosFromAFolderAndPassesThemOn() throws Exception {
        File a = photo("DCIM/Camera/a.jpg", 8, 8, 1000), b = photo("DCIM/Camera/b.png", 8, 8, 2000);
        // c.txt is not an image, so Camera still counts 2.
        new File(a.getParentFile(), "c.txt").createNewFile();
        photo("Pictures/Album/s.jpg", 8, 8, 3000);
        photo("Pictures/p.jpeg", 8, 8, 3000);
        photo("Pictures/Zoo/z.jpg", 8, 8, 3000);
        photo("r.png", 8, 8, 3000);
        // The expected list below shows how the scan treats these: r.png at the root becomes a
        // folder named after the storage directory, and .hidden does not appear.
        photo(".hidden/x/h.png", 8, 8, 3000);
        // no /storage to list here: the primary storage is scanned
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SelectImageActivity activity = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        View grid = activity.findViewById(R.id.recyclerview_album), strip = activity.findViewById(R.id.recyclerview_selectPhotos);
        TextView count = activity.findViewById(R.id.tv_selectTotalImage);
        // The scan shows a dialog while it runs; the wait ends once it is hidden.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        StringBuilder folders = new StringBuilder();
        View camera = null;
        for (View row : rows(grid)) {
            folders.append(text(row, R.id.tv_folderName)).append(text(row, R.id.tv_folderTotal)).append(' ');
            if (text(row, R.id.tv_folderName).equals("Camera")) camera = row;
        }
        assertEquals("Album(1) Camera(2) " + Environment.getExternalStorageDirectory().getName() + "(1) Pictures(1) Zoo(1) ", folders.toString());

        // Opening Camera switches the same grid from folder rows to its two image rows.
        camera.findViewById(R.id.folder_layout).performClick();
        List<View> images = rows(grid);
        assertEquals(2, images.size());
        images.get(0).findViewById(R.id.gallery_image).performClick();
        images.get(1).findViewById(R.id.gallery_image).performClick();
        assertEquals("2", count.getText().toString());
        // Removing a photo from the strip lowers the count from 2 to 1.
        rows(strip).get(0).findViewById(R.id.delectImage).performClick();
        assertEquals("1", count.getText().toString());
        assertEquals(1, rows(strip).size());

        activity.findViewById(R.id.btSave).performClick();
        // With a single photo selected, Save shows the minimum-images error and starts nothing.
        assertEquals(activity.getString(R.string.min_images_error), ShadowToast.getTextOfLatestToast());
        // Selecting a again makes two, passed on as a then b.
        images.get(0).findViewById(R.id.gallery_image).performClick();
        activity.findViewById(R.id.btSave).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageArrangeActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<ImageSelectionModel> list = (ArrayList<ImageSelectionModel>) next.getSerializableExtra("SelectImageList");
        assertEquals(a, list.get(0).getImagePath());
        assertEquals(b, list.get(1).getImagePath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnlistableStorageStillEndsTheScan() throws Exception {
        // Points storage at a "gone" subfolder that doesn't exist; the scan must still dismiss its
        // dialog with no folders found.
        ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "gone").toPath());
        Robolectric.buildActivity(SelectImageActivity.class).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        assertEquals(0, ConstantsVar.filesFolders.size());
    }
}
