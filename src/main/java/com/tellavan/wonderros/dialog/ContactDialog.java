/*
 * Shows a fixed AlertDialog built only from string resources. It has no arguments or state, and
 * its single OK button only closes it.
 */
package com.tellavan.wonderros.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tellavan.wonderros.R;

/**
 * How to reach the maker's support.
 */
public class ContactDialog extends DialogFragment {

    public static ContactDialog createDialog(FragmentManager fragmentManager) {
        ContactDialog dialog = new ContactDialog();
        // The tag lets the FragmentManager find the shown dialog again.
        dialog.show(fragmentManager, "ContactDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message text comes from the contact_text resource, so changing the shown details
        // means editing that resource.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_us)
                .setMessage(R.string.contact_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
