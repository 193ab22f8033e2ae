/*
 * Builds an AlertDialog of label and single-line field pairs for the two keys, prefilled from the
 * static fields of whichever activity the context is. OK copies both texts back into those statics
 * and calls the listener with true, while Cancel closes the dialog without changes. The dialog
 * appears only through showDialog, which also sets its size.
 */
package com.tellavan.wondernex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wondernex.activity.AiTony.LargeMode.AiTony_Large_model_Activity;
import com.tellavan.wondernex.activity.ROSMan.ROSManLargeModeActivity;

/**
 * Dialog with a field for each large-model key, filled with the keys its caller holds (the AiTony home's or
 * ROSManLargeModeActivity's); confirming stores what was typed there.
 */
public class ApiKeySetDialog {

    public interface OnApiKeySetDialogClickListener {
        void onApiKeySetDialogClick(boolean isWrite);
    }

    private final AlertDialog dialog;
    private final int width, height;

    public static ApiKeySetDialog createDialog(Context context, int width, int height,
                                               OnApiKeySetDialogClickListener listener) {
        return new ApiKeySetDialog(context, width, height, listener);
    }

    protected ApiKeySetDialog(Context context, int width, int height, final OnApiKeySetDialogClickListener listener) {
        this.width = width;
        this.height = height;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);
        // Any context that isn't an AiTony_Large_model_Activity reads and writes
        // ROSManLargeModeActivity's keys, so a caller of any other kind edits those.
        final boolean aiTony = context instanceof AiTony_Large_model_Activity;
        final EditText llmEdit = addField(layout, R.string.rosman_llm_key, aiTony ? AiTony_Large_model_Activity.llmKey : ROSManLargeModeActivity.llmKey);
        final EditText visionEdit = addField(layout, R.string.rosman_vision_key, aiTony ? AiTony_Large_model_Activity.vllmKey : ROSManLargeModeActivity.visionKey);
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (aiTony) {
                            AiTony_Large_model_Activity.llmKey = llmEdit.getText().toString();
                            AiTony_Large_model_Activity.vllmKey = visionEdit.getText().toString();
                        } else {
                            ROSManLargeModeActivity.llmKey = llmEdit.getText().toString();
                            ROSManLargeModeActivity.visionKey = visionEdit.getText().toString();
                        }
                        // Called only after both keys are stored, and always with true; Cancel
                        // never calls the listener.
                        listener.onApiKeySetDialogClick(true);
                    }
                })
                .create();
    }

    private static EditText addField(LinearLayout layout, int label, String key) {
        TextView labelView = new TextView(layout.getContext());
        labelView.setText(label);
        EditText edit = new EditText(layout.getContext());
        // One line per key, so Enter cannot put a newline into the stored value.
        edit.setSingleLine();
        edit.setText(key);
        layout.addView(labelView);
        layout.addView(edit);
        return edit;
    }

    public void showDialog() {
        dialog.show();
        // The window size is set after show so that it applies to the created window; width and
        // height are the pixel values the caller passed in.
        dialog.getWindow().setLayout(width, height);
    }
}
