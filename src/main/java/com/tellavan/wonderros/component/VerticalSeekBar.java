/*
 * A vertical slider that maps progress to a thumb position on a track, leaving half a thumb height
 * free at each end. Touches map back to progress clamped to 0..max. The listener gets start on
 * touch down, progress on each move, and stop on release with the last stored value. setProgress
 * updates the value and redraws but never calls the listener, so changes made in code stay silent.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Vertical seek bar whose progress runs from 0 at the bottom to the max at the top. */
public class VerticalSeekBar extends View {

    public interface SlideChangeListener {
        void onStart(VerticalSeekBar slideView, int progress);

        void onProgress(VerticalSeekBar slideView, int progress);

        void onStop(VerticalSeekBar slideView, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideChangeListener listener;
    /**
     * Sizes are in pixels; maxProgress is expected to stay above zero, because onDraw divides by
     * it.
     */
    private int thumbWidth = 25, thumbHeight = 25, innerProgressWidth = 10, maxProgress = 100;
    /** Read by a timer thread. */
    private volatile int progress;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        invalidate();
    }

    public void setInnerProgressWidth(int width) {
        innerProgressWidth = width;
        invalidate();
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        invalidate();
    }

    /**
     * Stores the value without clamping, so a value outside 0..max places the thumb beyond the
     * ends of the track.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, track = getHeight() - thumbHeight;
        // The thumb centre runs from thumbHeight/2 at max down to height - thumbHeight/2 at 0. For
        // example, with height 225, thumb 25, max 100 and progress 25, track is 200 and y = 12.5 +
        // 200·75/100 = 162.5.
        float y = thumbHeight / 2f + track * (maxProgress - progress) / maxProgress;
        paint.setColor(Color.LTGRAY);
        // The bar is innerProgressWidth wide and centred, and it spans only between the two
        // extreme positions of the thumb centre.
        canvas.drawRect(cx - innerProgressWidth / 2f, thumbHeight / 2f, cx + innerProgressWidth / 2f, getHeight() - thumbHeight / 2f, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawOval(cx - thumbWidth / 2f, y - thumbHeight / 2f, cx + thumbWidth / 2f, y + thumbHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float track = getHeight() - thumbHeight;
        // Inverts the drawing map: with height 225, thumb 25 and max 100, a touch at y 162.5 gives
        // (225 - 12.5 - 162.5)·100/200 = 25.
        int p = Math.round((getHeight() - thumbHeight / 2f - event.getY()) * maxProgress / track);
        // Touches past either end of the thumb's travel, including drags outside the view, clamp
        // to 0 or maxProgress.
        p = Math.max(0, Math.min(maxProgress, p));
        // Other actions, such as extra pointers, neither change progress nor notify the listener.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setProgress(p);
                if (listener != null) listener.onStart(this, p);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(p);
                if (listener != null) listener.onProgress(this, p);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop reports the stored progress, not this event's position, so lifting the
                // finger never changes the value.
                if (listener != null) listener.onStop(this, progress);
                break;
        }
        return true;
    }
}
