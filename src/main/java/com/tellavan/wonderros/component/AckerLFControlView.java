/*
 * A horizontal steering slider whose knob follows the touch and reports its position as a
 * percentage, returning to the middle when released; the listener hears only changes.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Steering slider: reports the knob position as percent 0 (left) .. 100 (right), springing back to 50 on release. */
public class AckerLFControlView extends View {

    public interface AckerLFControlChangeListener {
        void onAckerLFControlChange(View view, int percent);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AckerLFControlChangeListener listener;
    /**
     * Knob position from 0 to 100; it starts at 50, the centre.
     */
    private int percent = 50;

    public AckerLFControlView(Context context) {
        this(context, null);
    }

    public AckerLFControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalChangeListener(AckerLFControlChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, h / 3, w, h * 2 / 3, paint);
        paint.setColor(Color.DKGRAY);
        // The knob's centre sits at percent of the width with a radius of half the height, so at 0
        // or 100 half the knob lies past the edge.
        canvas.drawCircle(w * percent / 100, h / 2, h / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Up or cancel snap back to 50; otherwise x is scaled to the width and clamped, so width
        // 400 and x 300 give 75, and a drag past the right edge gives 100.
        int p = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 50
                : Math.max(0, Math.min(100, Math.round(event.getX() * 100 / getWidth())));
        // Only a changed value redraws and notifies, so moves within the same percent send
        // nothing.
        if (p != percent) {
            percent = p;
            invalidate();
            if (listener != null) listener.onAckerLFControlChange(this, p);
        }
        return true;
    }
}
