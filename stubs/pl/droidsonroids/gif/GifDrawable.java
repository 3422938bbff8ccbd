// Stand-in for the android-gif-drawable library, which is not served here: a still Drawable that
// checks the GIF header for its size and draws only the first frame (no animation).
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GifDrawable extends Drawable {

    private final int width;
    private final int height;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Throws FileNotFoundException when the file is missing and IOException when it does not
     * start with a GIF87a/GIF89a header.
     */
    public GifDrawable(File file) throws IOException {
        byte[] header = new byte[10];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(header);
        } catch (EOFException e) {
            throw new IOException("Not a GIF file: " + file, e);
        } finally {
            in.close();
        }
        String signature = new String(header, 0, 6, "US-ASCII");
        if (!"GIF87a".equals(signature) && !"GIF89a".equals(signature)) {
            throw new IOException("Not a GIF file: " + file);
        }
        // Logical screen width and height, little endian.
        width = (header[6] & 0xff) | ((header[7] & 0xff) << 8);
        height = (header[8] & 0xff) | ((header[9] & 0xff) << 8);
        // When Android's decoder cannot read the file, firstFrame is null and draw paints nothing,
        // unlike the library, which decodes the GIF itself.
        firstFrame = BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
