/*
 * Draws a circular progress indicator: a grey full ring, a coloured arc from the top clockwise for
 * value percent, and a text label centred inside.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Progress ring filled to a value 0..100 with a text in the middle. */
public class BluetoothProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    /**
     * value is a percentage; each point becomes 3.6 degrees of arc.
     */
    private int color = Color.BLUE, textColor = Color.BLACK, value;

    public BluetoothProgressView(Context context) {
        this(context, null);
    }

    public BluetoothProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the smaller side, and the arc's bounds are inset by half the
        // stroke so the thick line stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f, half = stroke / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(half, half, getWidth() - half, getHeight() - half, 0, 360, false, paint);
        paint.setColor(color);
        // Starts at -90, the top, and sweeps clockwise; value 25 gives 90 degrees, a quarter ring,
        // and 100 gives a full ring.
        canvas.drawArc(half, half, getWidth() - half, getHeight() - half, -90, value * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // Text height is twice the stroke, and the baseline drops by half a stroke so the text
        // sits near the middle.
        paint.setTextSize(stroke * 2);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + stroke / 2, paint);
    }
}
