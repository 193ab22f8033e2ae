/*
 * A three-position hold switch drawn as a grey track with a dark knob. Each touch picks a zone by
 * its height on the view. The chosen index is stored, redrawn and passed to the listener only when
 * it changes, so moves that stay within one zone send nothing.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Vertical hold slider: reports 2 while held up, 0 while held down, 1 when back in the middle or released. */
public class VerticalController extends View {

    public interface VerticalChangeListener {
        void onVerticalChange(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VerticalChangeListener listener;
    /**
     * Starts at 1, the middle, so the knob begins centred and a first touch in the middle third
     * reports nothing.
     */
    private int index = 1;

    public VerticalController(Context context) {
        this(context, null);
    }

    public VerticalController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerticalChangeListener(VerticalChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(w / 3, 0, w * 2 / 3, h, paint);
        paint.setColor(Color.DKGRAY);
        // Knob centre y = h·((2-index)·2+1)/6, so index 2 gives h/6, 1 gives h/2 and 0 gives 5h/6,
        // the centre of each third; a radius of half the width makes it span the full width.
        canvas.drawCircle(w / 2, h * ((2 - index) * 2 + 1) / 6, w / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float y = event.getY();
        // Release or cancel always snaps back to 1; otherwise, with height 300, y 50 falls in the
        // top third and gives 2, y 250 gives 0, and y 150 gives 1.
        int i = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 1
                : y < getHeight() / 3f ? 2 : y > getHeight() * 2 / 3f ? 0 : 1;
        if (i != index) {
            index = i;
            invalidate();
            if (listener != null) listener.onVerticalChange(i);
        }
        // Consumes every event, including ACTION_DOWN, so the view keeps receiving the move and up
        // events of the gesture.
        return true;
    }
}
