/*
 * Subclasses View without overriding drawing or touch handling, so it renders as a blank area;
 * both constructors end in the two-argument View constructor.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Attitude control view; callers use only its listener type. */
public class ServoAttitudePi extends View {

    /**
     * Callback shape for an attitude value; nothing in this class ever calls it.
     */
    public interface ServoChangeListener {
        void onAttitudeChange(int attitude);
    }

    public ServoAttitudePi(Context context) {
        this(context, null);
    }

    public ServoAttitudePi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
