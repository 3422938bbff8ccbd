/*
 * Tests the screen where picked photos are put in order before a GIF is made. start() writes four
 * 4x2 JPEGs through SelectImageActivityTest.photo, wraps each one in an ImageSelectionModel in the
 * list field, and passes that list as the "SelectImageList" extra. One test reorders by calling
 * the drag helper directly, deletes rows, and checks the order that reaches GifEditorActivity. The
 * other follows the edit path through EditImageActivity and reads the list field afterwards, so it
 * expects the edited path to land in those same model objects.
 */
package com.valrario.tools.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrario.tools.R;
import com.valrario.tools.draghelper.SwipeAndDragHelper;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.utility.ConstantsVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.valrario.tools.activity.SelectImageActivityTest.photo;
import static com.valrario.tools.activity.SelectImageActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageArrangeActivityTest {

    /**
     * Filled by start() and kept so the edit test can read the models after EditImageActivity
     * saves.
     */
    private final ArrayList<ImageSelectionModel> list = new ArrayList<>();
    /**
     * files[i] keeps the original order 0..3 for the assertions.
     */
    private File[] files = new File[4];

    private ImageArrangeActivity start() throws Exception {
        for (int i = 0; i < 4; i++) {
            ImageSelectionModel m = new ImageSelectionModel();
            m.setImagePath(files[i] = photo("P/" + i + ".jpg", 4, 2, 0));
            list.add(m);
        }
        return Robolectric.buildActivity(ImageArrangeActivity.class,
                new Intent().putExtra("SelectImageList", list)).setup().get();
    }

    /**
     * Unchecked cast of the serializable extra back to the model list, mapped to the image paths
     * in order.
     */
    private static List<File> paths(Intent intent, String key) {
        List<File> out = new ArrayList<>();
        for (ImageSelectionModel m : (ArrayList<ImageSelectionModel>) intent.getSerializableExtra(key)) out.add(m.getImagePath());
        return out;
    }

    @Test
    public void moveDeleteAndSaveKeepTheNewOrder() throws Exception {
        ImageArrangeActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        rows(rv);
        // The helper wraps the activity's adapter, so onMove and clearView drive a drag without
        // touch events.
        SwipeAndDragHelper helper = new SwipeAndDragHelper(activity.imageArrangeAdapter);
        RecyclerView.ViewHolder dragged = rv.findViewHolderForAdapterPosition(0);
        // Dragging position 0 onto 2 gives 1,2,0,3; deleting row 0 then leaves 2,0,3; removing the
        // last row leaves 2,0, the order Save is expected to pass on.
        helper.onMove(rv, dragged, rv.findViewHolderForAdapterPosition(2));
        helper.clearView(rv, dragged);
        // Lets updates posted by clearView and the dialog run before rows() lays the list out
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        rows(rv).get(0).findViewById(R.id.imageview_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a double tap on delete opens two dialogs for the last row
        View delete = rows(rv).get(2).findViewById(R.id.imageview_delete);
        delete.performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Both dialogs target the same row; confirming both must still remove only one photo, as
        // the two-file result shows.
        delete.performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btSave).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifEditorActivity.class.getName(), next.getComponent().getClassName());
        // The dragged order survives both deletions into the "ArrangedImageList" extra.
        assertEquals(List.of(files[2], files[0]), paths(next, "ArrangedImageList"));
    }

    @Test
    public void editRotatesThePhotoAndReplacesItInPlace() throws Exception {
        ImageArrangeActivity activity = start();
        rows(activity.findViewById(R.id.recycler_view)).get(1).findViewById(R.id.imageview_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(files[1].toString(), edit.getStringExtra("imagepath"));
        // The position is sent as a string, "1".
        assertEquals("1", edit.getStringExtra("position"));
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        // Rotating the 4x2 photo and saving should give a 2x4 image.
        editor.findViewById(R.id.rotate).performClick();
        editor.findViewById(R.id.btSave).performClick();
        File saved = list.get(1).getImagePath();
        // The edited copy is written into the temp image folder rather than over the original.
        assertEquals(new File(ConstantsVar.getSaveTempImage()), saved.getParentFile());
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(saved.toString(), o);
        byte[] head = java.nio.file.Files.readAllBytes(saved.toPath());
        // decodeFile fills outWidth/outHeight in o; the first two bytes ffd8 show JPEG data, and
        // 2x4 shows the rotation.
        assertEquals("ffd8 2x4", String.format("%x%x %dx%d", head[0] & 255, head[1] & 255, o.outWidth, o.outHeight));
        // The neighbours at positions 0 and 2 keep their original files.
        assertEquals(List.of(files[0], files[2]), List.of(list.get(0).getImagePath(), list.get(2).getImagePath()));
        assertTrue(editor.isFinishing());
    }
}
