package com.valrario.tools.progress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * Horizontal, determinate progress bar whose track and filled part both have rounded ends.
 */
public class RoundedHorizontalProgressBar extends ProgressBar {
    private static final int TRACK_COLOR = 0x33000000;
    private static final int PROGRESS_COLOR = 0xFFFF4081;

    public RoundedHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setProgressDrawable(createDrawable());
    }

    /**
     * The corner radius is large on purpose: GradientDrawable limits it to half the height, which
     * gives fully round ends at any size.
     */
    private Drawable createDrawable() {
        float radius = 100 * getResources().getDisplayMetrics().density;

        GradientDrawable track = new GradientDrawable();
        track.setColor(TRACK_COLOR);
        track.setCornerRadius(radius);

        GradientDrawable fill = new GradientDrawable();
        fill.setColor(PROGRESS_COLOR);
        fill.setCornerRadius(radius);
        // Scaling instead of clipping keeps the leading end of the filled part rounded too
        ScaleDrawable progress = new ScaleDrawable(fill, Gravity.START, 1f, -1f);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }
}
