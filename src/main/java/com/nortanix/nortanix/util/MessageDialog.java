/*
 * Holds the texts for a simple alert dialog and builds a fresh AlertDialog on every show() call.
 * Any title, message or button whose text is null or empty is left out.
 */
package com.nortanix.nortanix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class MessageDialog {
    private final Context context;
    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    private final DialogInterface.OnClickListener listener;

    /**
     * Gives a positive button only, with a null listener, so tapping it just dismisses the dialog.
     */
    public MessageDialog(@NonNull Context context, String title, String message, String positiveText) {
        this(context, title, message, positiveText, null, null);
    }

    public MessageDialog(@NonNull Context context, String title, String message,
                         String positiveText, String negativeText, @Nullable DialogInterface.OnClickListener listener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) dialogBuilder.setTitle(title);
        if (!TextUtils.isEmpty(message)) dialogBuilder.setMessage(message);
        // Both buttons share one listener, which can tell them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        if (!TextUtils.isEmpty(positiveText))
            dialogBuilder.setPositiveButton(positiveText, listener);
        if (!TextUtils.isEmpty(negativeText))
            dialogBuilder.setNegativeButton(negativeText, listener);

        dialogBuilder.create().show();
    }
}
