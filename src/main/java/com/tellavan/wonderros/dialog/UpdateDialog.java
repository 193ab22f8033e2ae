/*
 * The factory passes the link through the fragment arguments and shows the dialog. onCreateDialog
 * reads the link back and shows it as the message. On confirm it starts an ACTION_VIEW intent for
 * the link, which Android routes to an app that handles that URI.
 */
package com.tellavan.wonderros.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tellavan.wonderros.R;

/**
 * Offers a newer version: confirm opens the download link, cancel closes the dialog.
 */
public class UpdateDialog extends DialogFragment {

    public static UpdateDialog createDialog(FragmentManager fragmentManager, String downloadUrl) {
        UpdateDialog dialog = new UpdateDialog();
        Bundle args = new Bundle();
        // Stored in the arguments so the link survives the fragment being recreated.
        args.putString("download_url", downloadUrl);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "UpdateDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the confirm lambda can capture it; the same text is both displayed and parsed
        // as the URI.
        final String downloadUrl = getArguments().getString("download_url");
        // The negative button's null listener just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_title)
                .setMessage(downloadUrl)
                .setPositiveButton(R.string.update_confirm, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
