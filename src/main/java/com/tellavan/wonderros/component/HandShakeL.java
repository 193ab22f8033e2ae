/*
 * A joystick that adds a speed level to HandShakeX's angle. It replaces the touch handling, uses
 * the inherited moveKnob for the knob position and angle, and reports to its own listener whenever
 * the angle or the level changes.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Joystick that reports the knob's angle (0 right, 90 up, counter-clockwise) and level 0..5 by its distance; (-1, 0) on release. */
public class HandShakeL extends HandShakeX {

    public interface DirectionListener {
        void onDirection(int direction, int level);
    }

    private DirectionListener listener;
    /**
     * The last values reported, compared to skip repeats; they are reset on release so the next
     * touch always reports.
     */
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The caller's timer keeps driving until it sees -1, so a cancel reports -1 too.
            setOriention(-2);
            lastDirection = -1;
            lastLevel = 0;
            if (listener != null) listener.onDirection(-1, 0);
            return true;
        }
        // Offset of the touch from the view centre, in screen coordinates.
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int angle = moveKnob(dx, dy);
        // Distance as a fraction of the travel, in fifths, rounded and capped: with travel 100, a
        // distance of 50 gives 2.5, which rounds to 3, and any distance from 90 on gives 5.
        int level = Math.min(5, Math.round((float) Math.hypot(dx, dy) / travel() * 5));
        // In the dead zone moveKnob gives -1 and nothing is sent; outside it the distance exceeds
        // a fifth of the travel, so level 0 is never reported while touching.
        if (angle != -1 && (angle != lastDirection || level != lastLevel)) {
            lastDirection = angle;
            lastLevel = level;
            if (listener != null) listener.onDirection(angle, level);
        }
        return true;
    }
}
