/*
 * A round pad drawn with four arrow triangles and a centre disc. The key under the finger at
 * touch-down is highlighted and reported as pressed, and that same key is reported as released on
 * up or cancel; moves while held change nothing.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Pad of four arrows and a centre key: reports index 1 right, 2 up, 3 left, 4 down, 5 centre, pressed (true) and released (false). */
public class RemoteControlView extends View {

    public interface MenuListener {
        void onMenuClicked(int index, boolean isSelected);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private MenuListener listener;
    /**
     * The key currently held, 1 to 5, or 0 when none; onDraw paints it blue.
     */
    private int pressed = 0;

    public RemoteControlView(Context context) {
        this(context, null);
    }

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is half the smaller side, the largest circle that fits.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        for (int i = 1; i <= 4; i++) {
            // Arrow i points at (i - 1) * 90 degrees counter-clockwise from the right.
            double a = Math.toRadians((i - 1) * 90);
            // Unit vector toward the arrow, with y negated for screen coordinates; i = 2 gives (0,
            // -1), straight up.
            float tx = (float) Math.cos(a), ty = (float) -Math.sin(a);
            path.reset();
            // The tip sits at 0.9 r, and the two base corners sit at 0.55 r, each 0.2 r to one
            // side along the perpendicular (-ty, tx).
            path.moveTo(cx + tx * r * 0.9f, cy + ty * r * 0.9f);
            path.lineTo(cx + tx * r * 0.55f - ty * r * 0.2f, cy + ty * r * 0.55f + tx * r * 0.2f);
            path.lineTo(cx + tx * r * 0.55f + ty * r * 0.2f, cy + ty * r * 0.55f - tx * r * 0.2f);
            path.close();
            paint.setColor(pressed == i ? Color.BLUE : Color.DKGRAY);
            canvas.drawPath(path, paint);
        }
        paint.setColor(pressed == 5 ? Color.BLUE : Color.DKGRAY);
        canvas.drawCircle(cx, cy, r / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            // A sixth of the smaller side equals r / 3, the drawn radius of the centre key, so the
            // touch area matches the disc.
            if (Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) / 6f) {
                pressed = 5;
            } else {
                // Otherwise the larger axis picks the arrow: dx 30 and dy -50 give 2, up.
                pressed = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy < 0 ? 2 : 4);
            }
            invalidate();
            if (listener != null) listener.onMenuClicked(pressed, true);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pressed != 0) {
            int index = pressed;
            pressed = 0;
            invalidate();
            if (listener != null) listener.onMenuClicked(index, false);
        }
        return true;
    }
}
