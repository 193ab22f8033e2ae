/*
 * A colour wheel. onSizeChanged builds one shader that sweeps hue around the centre and fades to
 * white toward it, and onDraw fills a circle with that shader. Each down or move touch turns its
 * offset from the centre back into hue and saturation, stores the colour and tells every observer.
 * Observers are only ever added, never removed.
 */
package com.tellavan.wonderros.component.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Colour wheel (hue by angle, saturation by radius) that tells its observers the colour touched. */
public class ColorPickerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorObserver> observers = new ArrayList<>();
    /**
     * Last colour picked, white until the first touch; this is the value a new subscriber is told.
     */
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds an observer and tells it the current colour at once (fromUser false). */
    public void subscribe(ColorObserver observer) {
        observers.add(observer);
        observer.onColor(color, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius is half the shorter side, floored at 1 so the RadialGradient never gets a
        // zero radius before layout gives the view a real size.
        float cx = w / 2f, cy = h / 2f, r = Math.max(1, Math.min(cx, cy));
        int[] hues = new int[7];
        // Seven stops at 0, 300, 240, 180, 120, 60 and back to 0 degrees, so the sweep closes on
        // the same red at both ends.
        for (int i = 0; i < 7; i++) {
            // SweepGradient runs clockwise on screen, the hue counter-clockwise like the touch angle.
            hues[i] = Color.HSVToColor(new float[]{(360 - i * 60) % 360, 1, 1});
        }
        // White at the centre fading to transparent white at the rim, drawn over the hue sweep,
        // gives saturation 0 in the middle and full saturation at the edge, matching the touch
        // mapping.
        paint.setShader(new ComposeShader(new SweepGradient(cx, cy, hues, null),
                new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            // dy is negated because screen y grows downward. atan2 gives -180..180 degrees, so a
            // touch straight above the centre gives 90, and negative angles are wrapped into
            // 0..360 below.
            float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
            // Distance over the wheel radius, capped at 1, so a touch outside the circle still
            // picks full saturation at that angle; brightness is always 1.
            float sat = (float) Math.min(1, Math.hypot(dx, dy) / (Math.min(getWidth(), getHeight()) / 2f));
            color = Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, sat, 1});
            for (ColorObserver observer : observers) {
                observer.onColor(color, true);
            }
        }
        // Returns true for every event so the moves that follow a down keep arriving.
        return true;
    }
}
