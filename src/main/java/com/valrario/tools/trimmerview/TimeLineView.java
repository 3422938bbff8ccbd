/*
 * Fills the view with a strip of video thumbnails, each cell as tall as the view. setVideo and
 * onSizeChanged both call loadFrames, which captures the uri and size and starts a thread. The
 * thread uses MediaMetadataRetriever to take frames evenly across the duration and crops each one
 * to a cell. The list is then posted back through the main-looper handler, and onDraw lays the
 * cells left to right. loadGeneration decides which load wins: a result is kept only if no later
 * loadFrames call has started. frames is always swapped for a whole new list and never changed in
 * place.
 */
package com.valrario.tools.trimmerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of frames taken evenly across a video, filling the view's width. Frames are loaded off the
 * UI thread once the view has a size; when the video cannot be read nothing is drawn.
 */
public class TimeLineView extends View {
    private Uri videoUri;
    private List<Bitmap> frames = new ArrayList<Bitmap>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Bound to the main looper, so results are installed and invalidate is called on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Bumped on every load so results of an older load are dropped
    private int loadGeneration = 0;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows frames of the video at uri. Loading starts now if the view is already laid out, or
     * when it gets its size.
     */
    public void setVideo(Uri uri) {
        videoUri = uri;
        // Clears the old video's frames at once, so they do not show while the new ones load.
        frames = new ArrayList<Bitmap>();
        invalidate();
        loadFrames();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Frames are cut to the view's size, so they are reloaded only when that size really
        // changes.
        if (w != oldw || h != oldh) {
            loadFrames();
        }
    }

    private void loadFrames() {
        final int width = getWidth();
        final int height = getHeight();
        final Uri uri = videoUri;
        // Bumped before the early return, so even a call that cannot load, such as one with a null
        // uri, drops any older load still running.
        final int generation = ++loadGeneration;
        if (uri == null || width <= 0 || height <= 0) {
            return;
        }
        // Falls back to the view's own context when getApplicationContext returns null.
        final Context context = getContext().getApplicationContext() != null
                ? getContext().getApplicationContext() : getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> result = readFrames(context, uri, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: setVideo(a) starts generation 1 and a resize starts generation
                        // 2; when load 1 finishes, 1 != 2, so its list is dropped.
                        if (generation == loadGeneration) {
                            frames = result;
                            invalidate();
                        }
                    }
                });
            }
        }, "TimeLineView").start();
    }

    /**
     * Takes enough frames, each scaled and centre-cropped to the view's height, to fill width.
     * Returns an empty list when the video or its duration cannot be read.
     */
    private static List<Bitmap> readFrames(Context context, Uri uri, int width, int height) {
        List<Bitmap> result = new ArrayList<Bitmap>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText == null) {
                return result;
            }
            long durationMs;
            try {
                durationMs = Long.parseLong(durationText.trim());
            } catch (NumberFormatException e) {
                return result;
            }
            // About one square cell per view-height of width. Example: width 1000 and height 150
            // give ceil(6.67) = 7 frames and cells of ceil(142.9) = 143 pixels, so 7 cells cover
            // 1001 pixels and the last column falls outside the view.
            int count = Math.max(1, (int) Math.ceil(width / (double) height));
            int cellWidth = (int) Math.ceil(width / (double) count);
            for (int i = 0; i < count; i++) {
                // Converts milliseconds to microseconds and spaces the times evenly. Example:
                // 10000 ms and 4 cells give 0, 2.5, 5 and 7.5 s, so the last cell never shows the
                // very end.
                long timeUs = durationMs * 1000L * i / count;
                // OPTION_CLOSEST_SYNC returns the key frame nearest the time, so neighbouring
                // cells can show the same picture when key frames are far apart.
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null || frame.isRecycled() || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
                    // A skipped frame makes the strip shorter; onDraw packs the rest with no gap.
                    continue;
                }
                result.add(cropToCell(frame, cellWidth, height));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path; a failure to release is ignored so it cannot hide the
                // result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Scales frame to fill cellWidth x height, cutting off what sticks out on either side.
     */
    private static Bitmap cropToCell(Bitmap frame, int cellWidth, int height) {
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        Rect src;
        // Compares the aspect ratios by cross-multiplying in long, with no float and no int
        // overflow. Example: a 1920x1080 frame and a 143x150 cell give 288000 > 154440, so the
        // frame is wider and keeps its full height. cropWidth is 1080*143/150 = 1029 and left is
        // (1920-1029)/2 = 445.
        if ((long) frameWidth * height > (long) cellWidth * frameHeight) {
            // The floor of 1 keeps the source rect from being empty after integer division.
            int cropWidth = Math.max(1, frameHeight * cellWidth / height);
            int left = (frameWidth - cropWidth) / 2;
            src = new Rect(left, 0, left + cropWidth, frameHeight);
        } else {
            // The frame is taller than the cell, so the full width is kept and the top and bottom
            // are cut evenly.
            int cropHeight = Math.max(1, frameWidth * height / cellWidth);
            int top = (frameHeight - cropHeight) / 2;
            src = new Rect(0, top, frameWidth, top + cropHeight);
        }
        Bitmap cell = Bitmap.createBitmap(cellWidth, height, Bitmap.Config.ARGB_8888);
        new Canvas(cell).drawBitmap(frame, src, new Rect(0, 0, cellWidth, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return cell;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        // Each cell is drawn cellWidth to the right of the last, starting at the left edge.
        for (Bitmap frame : frames) {
            canvas.drawBitmap(frame, x, 0, bitmapPaint);
            x += frame.getWidth();
        }
    }
}
