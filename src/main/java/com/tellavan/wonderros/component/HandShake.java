package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Four-way joystick that reports 0 up, 1 right, 2 down, 3 left while dragged, -1 on release, -2 on cancel. */
public class HandShake extends View {

    public interface DirectionListener {
        void onDirection(int direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DirectionListener listener;
    private float knobX, knobY;
    private int lastDirection = -1;

    public HandShake(Context context) {
        this(context, null);
    }

    public HandShake(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }

    /** Shows the knob pushed: -2 centre, 0 up, 1 right, 2 down, 3 left. */
    public void setOriention(int oriention) {
        float r = travel();
        knobX = oriention == 1 ? r : oriention == 3 ? -r : 0;
        knobY = oriention == 0 ? -r : oriention == 2 ? r : 0;
        invalidate();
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
            setOriention(-2);
            lastDirection = -1;
            if (listener != null) listener.onDirection(action == MotionEvent.ACTION_UP ? -1 : -2);
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        if (Math.hypot(dx, dy) > travel() / 5) {
            // The larger axis wins: up 0, right 1, down 2, left 3.
            int direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy < 0 ? 0 : 2);
            setOriention(direction);
            if (direction != lastDirection) {
                lastDirection = direction;
                if (listener != null) listener.onDirection(direction);
            }
        }
        return true;
    }
}
