/*
 * Draws a rounded track, a highlighted span and two thumbs, and lets the user drag whichever thumb
 * is nearer the touch. Both ends are held as whole percents in from and to; toX turns them into
 * pixels for drawing and hit testing, and toPercent turns a touch x back into a percent, both
 * using the current width. Touch handling and onDraw share from, to and activeThumb. A drag works
 * only after ACTION_DOWN has chosen a thumb. moveThumb clamps each end against the other, and the
 * listener hears the range on every move and again on release.
 */
package com.valrario.tools.trimmerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Track with two thumbs that select a range. Both ends are reported in percent of the track
 * (0..100), and the start never passes the end.
 */
public class RangeSlider extends View {
    /**
     * Means no drag is in progress, so MOVE and UP events are refused while it is set.
     */
    private static final int NONE = -1;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    private static final int TRACK_COLOR = 0x66000000;
    private static final int RANGE_COLOR = 0xFFFF4081;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    /**
     * Starts with the whole track selected.
     */
    private int from = 0;
    private int to = 100;
    private int activeThumb = NONE;
    private OnRangeChangeListener rangeChangeListener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    /**
     * Called while a thumb is dragged and when it is released.
     */
    public interface OnRangeChangeListener {
        void onRangeChange(RangeSlider view, int from, int to);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(TRACK_COLOR);
        rangePaint.setColor(RANGE_COLOR);
        thumbPaint.setColor(THUMB_COLOR);
        thumbBorderPaint.setColor(RANGE_COLOR);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(2 * density);
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        rangeChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for 40dp of height unless the parent's spec decides otherwise; the width comes from
        // the spec, since the suggested minimum is only a floor.
        int height = resolveSize((int) (40 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // nearestThumb never returns NONE, so every press starts a drag, and returning
                // true keeps the MOVE and UP events coming to this view.
                activeThumb = nearestThumb(event.getX());
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops an enclosing scrolling parent from taking over the gesture partway
                    // through a drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeThumb == NONE) {
                    // Reached only after an UP or CANCEL has ended the drag, because DOWN always
                    // picks a thumb.
                    return false;
                }
                moveThumb(toPercent(event.getX()));
                notifyRangeChange();
                return true;
            case MotionEvent.ACTION_UP:
                if (activeThumb == NONE) {
                    return false;
                }
                // Cleared before notifying, so the release repeats the values the last MOVE
                // already reported.
                activeThumb = NONE;
                notifyRangeChange();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag sends no notification; from and to keep the values of the last
                // MOVE.
                activeThumb = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Picks the thumb closer to x. When both thumbs sit on the same spot, the side of x decides.
     */
    private int nearestThumb(float x) {
        float fromX = toX(from);
        float toX = toX(to);
        // With both thumbs at one spot the distances tie, and the <= below would always pick LEFT,
        // which cannot move right past to. Example: both at 50 and a touch to the right picks
        // RIGHT, so the range can grow.
        if (from == to) {
            return x > toX ? RIGHT : LEFT;
        }
        return Math.abs(x - fromX) <= Math.abs(x - toX) ? LEFT : RIGHT;
    }

    private void moveThumb(int percent) {
        if (activeThumb == LEFT) {
            // Each end is clamped to the other. Example: with to at 40, dragging the left thumb to
            // 55 sets from to 40.
            from = Math.min(percent, to);
        } else {
            to = Math.max(percent, from);
        }
        invalidate();
    }

    private void notifyRangeChange() {
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChange(this, from, to);
        }
    }

    /**
     * x * 100 / width, rounded and clamped to 0..100.
     */
    private int toPercent(float x) {
        int width = getWidth();
        // Before layout the width is 0, and dividing by it would give Infinity or NaN.
        if (width <= 0) {
            return 0;
        }
        // Example: width 400 and x 123 give 30.75, which rounds to 31. Touches left of the view or
        // past its right edge clamp to 0 or 100.
        int percent = Math.round(x * 100f / width);
        return Math.max(0, Math.min(100, percent));
    }

    private float toX(int percent) {
        return getWidth() * percent / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // 12dp wide, but never more than a quarter of the view on narrow layouts.
        float thumbWidth = Math.min(12 * density, width / 4f);
        // The track fills the middle third of the height, and a radius of half its thickness makes
        // both ends fully round.
        float trackTop = height / 3f;
        float trackBottom = height * 2 / 3f;
        float radius = (trackBottom - trackTop) / 2f;

        rect.set(0, trackTop, width, trackBottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        float fromX = toX(from);
        float toX = toX(to);
        rect.set(fromX, trackTop, toX, trackBottom);
        // Drawn square-cornered on top of the rounded track.
        canvas.drawRect(rect, rangePaint);

        // The thumbs are drawn last so they cover the ends of the range.
        drawThumb(canvas, fromX, thumbWidth, width, height);
        drawThumb(canvas, toX, thumbWidth, width, height);
    }

    /**
     * Draws a thumb centred on x, kept inside the view.
     */
    private void drawThumb(Canvas canvas, float x, float thumbWidth, int width, int height) {
        // A stroke is centred on the rect's edge, so insetting by half its width keeps the border
        // inside the thumb's bounds.
        float inset = thumbBorderPaint.getStrokeWidth() / 2f;
        // Clamping keeps the thumb fully visible at the ends. Example: thumbWidth 24 and x 0 give
        // max(0, -12) = 0, so a thumb at 0% sits flush left and is not centred on its position.
        float left = Math.max(0, Math.min(width - thumbWidth, x - thumbWidth / 2f));
        rect.set(left + inset, inset, left + thumbWidth - inset, height - inset);
        float radius = thumbWidth / 3f;
        canvas.drawRoundRect(rect, radius, radius, thumbPaint);
        // The border is stroked over the fill, in the range colour.
        canvas.drawRoundRect(rect, radius, radius, thumbBorderPaint);
    }
}
