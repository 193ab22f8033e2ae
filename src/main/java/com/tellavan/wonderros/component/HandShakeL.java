package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Joystick that reports the knob's angle (0 right, 90 up, counter-clockwise) and level 0..5 by its distance; (-1, 0) on release. */
public class HandShakeL extends View {

    public interface DirectionListener {
        void onDirection(int direction, int level);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DirectionListener listener;
    private float knobX, knobY;
    private int lastDirection = -1, lastLevel = 0;

    public HandShakeL(Context context) {
        this(context, null);
    }

    public HandShakeL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }

    private float travel() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, size = Math.min(getWidth(), getHeight());
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, size / 2f, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx + knobX, cy + knobY, size / 6f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The caller's timer keeps driving until it sees -1, so a cancel reports -1 too.
            knobX = knobY = 0;
            invalidate();
            lastDirection = -1;
            lastLevel = 0;
            if (listener != null) listener.onDirection(-1, 0);
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float d = (float) Math.hypot(dx, dy), r = travel();
        float scale = d > r ? r / d : 1;
        knobX = dx * scale;
        knobY = dy * scale;
        invalidate();
        if (d > r / 5) {
            int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
            if (angle < 0) angle += 360;
            int level = Math.min(5, Math.round(d / r * 5));
            if (angle != lastDirection || level != lastLevel) {
                lastDirection = angle;
                lastLevel = level;
                if (listener != null) listener.onDirection(angle, level);
            }
        }
        return true;
    }
}
