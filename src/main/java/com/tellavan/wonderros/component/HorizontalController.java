/*
 * A horizontal slider split into thirds that reports which third is held. It draws its knob at the
 * centre of that third and snaps to the middle on release; the listener hears only changes.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Horizontal hold slider: reports 0 while held left, 2 while held right, 1 when back in the middle or released. */
public class HorizontalController extends View {

    public interface HorizontalChangeListener {
        void onHorizontalChange(View view, int orientation);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HorizontalChangeListener listener;
    /**
     * 0 left, 1 middle, 2 right; it starts in the middle.
     */
    private int orientation = 1;

    public HorizontalController(Context context) {
        this(context, null);
    }

    public HorizontalController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalChangeListener(HorizontalChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, h / 3, w, h * 2 / 3, paint);
        paint.setColor(Color.DKGRAY);
        // o*2+1 sixths of the width puts the knob in the middle of its third: 1/6, 3/6 or 5/6.
        canvas.drawCircle(w * (orientation * 2 + 1) / 6, h / 2, h / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        // Up or cancel give 1; otherwise the left third gives 0, the right third gives 2, and the
        // middle, with both boundaries included, gives 1. Width 300 and x 250 give 2.
        int o = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 1
                : x < getWidth() / 3f ? 0 : x > getWidth() * 2 / 3f ? 2 : 1;
        if (o != orientation) {
            orientation = o;
            invalidate();
            if (listener != null) listener.onHorizontalChange(this, o);
        }
        return true;
    }
}
