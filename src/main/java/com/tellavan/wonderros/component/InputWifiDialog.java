/*
 * Shows a dialog with two text fields, the network name and a password, filled from the values
 * given to createDialog. The values go in through the fragment's arguments and are read in
 * onCreateDialog. OK hands only the password to the listener, while the caller reads the name,
 * which the user may have changed, through getSsid.
 */
package com.tellavan.wonderros.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellavan.wonderros.R;

/**
 * Asks for a network's password: the name (which can be typed in) and a password field filled with the stored one.
 */
public class InputWifiDialog extends DialogFragment {

    public interface OnInputPasswordListenner {
        void onInputPassword(String password);
    }

    private OnInputPasswordListenner listener;
    private EditText ssidEdit;

    /**
     * Builds the fragment, stores the name and stored password as arguments, attaches the listener
     * and shows it at once under the tag "InputWifiDialog".
     */
    public static InputWifiDialog createDialog(FragmentManager fragmentManager, String ssid, String storePassword,
                                               OnInputPasswordListenner listener) {
        InputWifiDialog dialog = new InputWifiDialog();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("password", storePassword);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fragmentManager, "InputWifiDialog");
        return dialog;
    }

    /**
     * The network's name as shown or typed in the dialog.
     */
    public String getSsid() {
        // ssidEdit is set only in onCreateDialog, so this needs the dialog to have been built
        // first.
        return ssidEdit.getText().toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ssidEdit = new EditText(getActivity());
        // The fields get ids, which Android needs in order to save and restore their typed text.
        ssidEdit.setId(R.id.net_input_ssid);
        ssidEdit.setHint(R.string.net_wifi_name);
        ssidEdit.setText(getArguments().getString("ssid"));
        final EditText passwordEdit = new EditText(getActivity());
        passwordEdit.setId(R.id.net_input_password);
        passwordEdit.setHint(R.string.net_password);
        // The password variation of text input hides the characters as they are typed.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setText(getArguments().getString("password"));
        layout.addView(ssidEdit);
        layout.addView(passwordEdit);
        // Cancel passes null, so it only dismisses the dialog and never calls the listener.
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        listener.onInputPassword(passwordEdit.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
