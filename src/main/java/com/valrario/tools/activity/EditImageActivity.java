package com.valrario.tools.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.valrario.tools.R;
import com.valrario.tools.utility.ConstantsVar;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photo named by the "imagepath" extra and turns it a quarter turn clockwise at each tap
 * on rotate. Save writes the result as <millis>.jpg into the temp image folder and hands it back
 * through the static EditImageReplace at the "position" extra; back changes nothing.
 */
public class EditImageActivity extends AppCompatActivity implements View.OnClickListener {

    private static EditImageReplace editImageReplace;
    private ImageView imageView;
    private Bitmap bitmap;

    public static void setEditImageReplace(EditImageReplace editImageReplace) {
        EditImageActivity.editImageReplace = editImageReplace;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("imagepath"));
        if (bitmap == null) {
            Utility.ToastMassage("Image not found !!!");
            finish();
            return;
        }
        imageView = findViewById(R.id.imageview);
        imageView.setImageBitmap(bitmap);
        findViewById(R.id.iv_backpress).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_backpress:
                finish();
                break;
            case R.id.rotate:
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
                break;
            case R.id.btSave:
                File file = new File(ConstantsVar.getSaveTempImage(), System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utility.ToastMassage("Something went wrong, Please try again !!!");
                    break;
                }
                editImageReplace.editImageReplaceInList(Integer.parseInt(getIntent().getStringExtra("position")), file);
                finish();
                break;
        }
    }

    public interface EditImageReplace {
        void editImageReplaceInList(int position, File file);
    }
}
