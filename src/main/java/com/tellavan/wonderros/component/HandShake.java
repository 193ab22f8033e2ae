/*
 * A four-way joystick built on HandShakeX: its moveKnob snaps the knob to one of four positions,
 * and HandShakeX.onTouchEvent reports that direction whenever it changes.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.util.AttributeSet;

/** Four-way joystick that reports 0 up, 1 right, 2 down, 3 left while dragged, -1 on release, -2 on cancel. */
public class HandShake extends HandShakeX {

    public interface DirectionListener extends HandShakeX.DirectionListener {
    }

    public HandShake(Context context) {
        this(context, null);
    }

    public HandShake(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The larger axis wins, and the knob shows that way. */
    @Override
    int moveKnob(float dx, float dy) {
        // Uses the same dead zone as HandShakeX, a fifth of the travel, and returns -1 there so
        // nothing is reported.
        if (Math.hypot(dx, dy) <= travel() / 5) {
            return -1;
        }
        // Screen y grows downward, so a negative dy means up; dx 10 and dy -40 give 0, up. When
        // |dx| equals |dy|, the vertical direction wins.
        int direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy < 0 ? 0 : 2);
        setOriention(direction);
        return direction;
    }
}
