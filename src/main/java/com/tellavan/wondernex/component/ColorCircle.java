/*
 * A View that draws one anti-aliased filled circle, centred and as wide as its shorter side, in
 * its Paint's colour; setCircleColor changes that colour and asks for a redraw.
 */
package com.tellavan.wondernex.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Filled circle showing one colour. */
public class ColorCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircle(Context context) {
        this(context, null);
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White until setCircleColor is called.
        paint.setColor(Color.WHITE);
    }

    /** Callable from any thread. */
    public void setCircleColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
