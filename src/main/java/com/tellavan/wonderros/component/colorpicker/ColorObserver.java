/*
 * Callback for picked colours; fromUser separates touches from the replay a new subscriber
 * receives.
 */
package com.tellavan.wonderros.component.colorpicker;

/** Receives the colours a ColorPickerView picks. */
public interface ColorObserver {
    void onColor(int color, boolean fromUser);
}
