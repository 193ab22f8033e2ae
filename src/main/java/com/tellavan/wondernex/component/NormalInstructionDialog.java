/*
 * Shows a text in an alert dialog fragment: createDialog stores the text in the arguments under
 * "text" and shows the fragment, and onCreateDialog reads it back when the dialog is built.
 */
package com.tellavan.wondernex.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tellavan.wonderros.R;

/**
 * A screen's instructions: its text and a close button.
 */
public class NormalInstructionDialog extends DialogFragment {

    public static NormalInstructionDialog createDialog(FragmentManager fragmentManager, String text) {
        NormalInstructionDialog dialog = new NormalInstructionDialog();
        Bundle args = new Bundle();
        // Kept in the arguments rather than in a field, so the text survives when the fragment is
        // recreated.
        args.putString("text", text);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "NormalInstructionDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("text"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
