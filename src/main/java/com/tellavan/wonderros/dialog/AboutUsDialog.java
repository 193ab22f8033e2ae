/*
 * The factory stores the version in the fragment arguments and shows the dialog. onCreateDialog
 * reads the version back and builds an AlertDialog showing the app name and the formatted version.
 */
package com.tellavan.wonderros.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tellavan.wonderros.R;

/**
 * About dialog opened by the home screen's help button; it shows the app's version.
 */
public class AboutUsDialog extends DialogFragment {

    public static AboutUsDialog createDialog(FragmentManager fragmentManager, String version) {
        AboutUsDialog dialog = new AboutUsDialog();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so the version survives the fragment being recreated, for
        // example after rotation.
        args.putString("version", version);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "AboutUsDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The version is formatted into the app_version string resource. A null button listener is
        // enough, since AlertDialog dismisses itself on any button press.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_us)
                .setMessage(getString(R.string.app_name) + "\n" + getString(R.string.app_version, getArguments().getString("version")))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
