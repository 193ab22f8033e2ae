/*
 * A plain Dialog whose private constructor inflates its layout and wires two buttons. The static
 * factory only forwards the context, size and listener. showDialog shows the dialog and then
 * applies the stored size. Confirm dismisses first and then passes the typed text, which may be
 * empty, to the listener.
 */
package com.tellavan.wonderros.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.tellavan.wonderros.R;

/**
 * Asks for an action name; confirm hands the name to the listener, cancel just closes.
 */
public class CustomActionDialog extends Dialog {

    /** Told the action name entered when confirm is pressed. */
    public interface OnCustomDialogtClickListener {
        void onCustomDialogClick(String action);
    }

    /**
     * Window size in pixels, applied only in showDialog.
     */
    private final int width;
    private final int height;

    private CustomActionDialog(Context context, int width, int height, final OnCustomDialogtClickListener listener) {
        super(context);
        this.width = width;
        this.height = height;
        setContentView(R.layout.dialog_custom_action);
        // Found after setContentView, because findViewById searches the content that was just set.
        final EditText edit = findViewById(R.id.custom_action_edit);
        findViewById(R.id.custom_action_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is called after dismiss and receives the raw text, untrimmed.
                listener.onCustomDialogClick(edit.getText().toString());
            }
        });
        findViewById(R.id.custom_action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** robot and type name the caller's robot and dialog kind; every caller passes type 1 and the dialog is the same for all. */
    public static CustomActionDialog createDialog(Context context, String robot, int type, int width, int height,
                                                  OnCustomDialogtClickListener listener) {
        // robot and type play no part in building the dialog.
        return new CustomActionDialog(context, width, height, listener);
    }

    /** Shows the dialog at the size given to createDialog. */
    public void showDialog() {
        show();
        // The stored width and height replace the window's layout size once the dialog is showing.
        getWindow().setLayout(width, height);
    }
}
