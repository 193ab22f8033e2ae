/*
 * A subclass of ApiKeySetDialog that adds only its own listener type and factory; which keys the
 * fields edit is still decided by ApiKeySetDialog from the context passed in.
 */
package com.tellavan.wondernex.dialog;

import android.content.Context;

/**
 * The AiTony home's key dialog: the same two key fields, kept in AiTony_Large_model_Activity.
 */
public class AiTonyApiKeySetDialog extends ApiKeySetDialog {

    public interface OnApiKeySetDialogClickListener extends ApiKeySetDialog.OnApiKeySetDialogClickListener {
    }

    public static AiTonyApiKeySetDialog createDialog(Context context, int width, int height,
                                                     OnApiKeySetDialogClickListener listener) {
        return new AiTonyApiKeySetDialog(context, width, height, listener);
    }

    /**
     * Private, so createDialog is the only way to build one.
     */
    private AiTonyApiKeySetDialog(Context context, int width, int height, OnApiKeySetDialogClickListener listener) {
        super(context, width, height, listener);
    }
}
