package com.tellavan.wondernex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wondernex.activity.AiTony.LargeMode.AiTony_Large_model_Activity;

/**
 * Dialog with a field for each large-model key, filled with AiTony_Large_model_Activity's keys; confirming stores what was typed.
 */
public class AiTonyApiKeySetDialog {

    public interface OnApiKeySetDialogClickListener {
        void onApiKeySetDialogClick(boolean confirm);
    }

    private final AlertDialog dialog;
    private final int width, height;

    public static AiTonyApiKeySetDialog createDialog(Context context, int width, int height,
                                                     OnApiKeySetDialogClickListener listener) {
        return new AiTonyApiKeySetDialog(context, width, height, listener);
    }

    private AiTonyApiKeySetDialog(Context context, int width, int height, final OnApiKeySetDialogClickListener listener) {
        this.width = width;
        this.height = height;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);
        final EditText llmEdit = addField(layout, R.string.aitony_llm_key, AiTony_Large_model_Activity.llmKey);
        final EditText vllmEdit = addField(layout, R.string.aitony_vllm_key, AiTony_Large_model_Activity.vllmKey);
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AiTony_Large_model_Activity.llmKey = llmEdit.getText().toString();
                        AiTony_Large_model_Activity.vllmKey = vllmEdit.getText().toString();
                        listener.onApiKeySetDialogClick(true);
                    }
                })
                .create();
    }

    private static EditText addField(LinearLayout layout, int label, String key) {
        TextView labelView = new TextView(layout.getContext());
        labelView.setText(label);
        EditText edit = new EditText(layout.getContext());
        edit.setSingleLine();
        edit.setText(key);
        layout.addView(labelView);
        layout.addView(edit);
        return edit;
    }

    public void showDialog() {
        dialog.show();
        dialog.getWindow().setLayout(width, height);
    }
}
