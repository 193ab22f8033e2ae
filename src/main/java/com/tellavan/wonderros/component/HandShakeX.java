/*
 * A round joystick view: touches move a knob inside the base circle, moveKnob turns the offset
 * from the centre into an angle, and onTouchEvent sends the angle to the listener whenever it
 * changes. Subclasses override moveKnob or onTouchEvent and share travel, the knob fields and
 * setOriention. Release or cancel recentres the knob and reports -1 or -2.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Joystick that reports the knob's angle in degrees (0 right, 90 up, counter-clockwise), -1 on release, -2 on cancel. */
public class HandShakeX extends View {

    public interface DirectionListener {
        void onDirection(int direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DirectionListener listener;
    /**
     * Knob offset from the view centre in pixels, set by moveKnob or setOriention and read by
     * onDraw.
     */
    private float knobX, knobY;
    /**
     * The last direction sent, used to skip repeats; -1 means none since the last release.
     */
    private int lastDirection = -1;

    public HandShakeX(Context context) {
        this(context, null);
    }

    public HandShakeX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }

    /** Shows the knob pushed: -2 centre, 0 up, 1 right, 2 down, 3 left. */
    public void setOriention(int orientation) {
        float r = travel();
        // Any value other than 0 to 3, including -2, leaves the knob at the centre.
        knobX = orientation == 1 ? r : orientation == 3 ? -r : 0;
        knobY = orientation == 0 ? -r : orientation == 2 ? r : 0;
        invalidate();
    }

    float travel() {
        // A third of the smaller side; with a knob radius of a sixth, a knob at full travel just
        // touches the edge of the base circle.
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
        int direction = moveKnob(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        // A -1 from the dead zone sends nothing, and the same angle is not sent twice in a row.
        if (direction != -1 && direction != lastDirection) {
            lastDirection = direction;
            if (listener != null) listener.onDirection(direction);
        }
        return true;
    }

    /** Moves the knob to the touch, within its travel; gives the angle, or -1 in the dead zone at the centre. */
    int moveKnob(float dx, float dy) {
        float d = (float) Math.hypot(dx, dy), r = travel();
        // Touches past the travel are pulled back onto its circle: a distance of 150 with travel
        // 100 gives a scale of 2/3.
        float scale = d > r ? r / d : 1;
        knobX = dx * scale;
        knobY = dy * scale;
        invalidate();
        // Dead zone: within a fifth of the travel the knob still moves, but no angle is given.
        if (d <= r / 5) {
            return -1;
        }
        // dy is negated because screen y grows downward; dx 10 and dy -10 give 45, and dx 0 and dy
        // 10 give -90, which is shifted to 270.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return angle < 0 ? angle + 360 : angle;
    }
}
