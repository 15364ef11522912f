/*
 * Static factories for the app's plain dialogs: a message with OK, a message whose positive button
 * calls back, and a blocking progress dialog. Each returns an unshown dialog that the caller must
 * show.
 */
package com.valrorio.appviewer.utils.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's simple dialogs. The callers show them.
 */
public final class Dialogs {
    public interface Callback {
        void onPositiveButton(DialogInterface dialog, int which);
    }

    private Dialogs() {
    }

    /** A message with an OK button that closes it. */
    public static AlertDialog message(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** A message whose positive button, labelled positiveButton, calls back. */
    public static AlertDialog message(Context context, String title, String message, String positiveButton, final Callback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // callback is called only when the button is pressed, and it must not be
                        // null, since it is used without a check; the dialog then closes.
                        callback.onPositiveButton(dialog, which);
                    }
                })
                .create();
    }

    /** An indeterminate progress dialog that the user cannot cancel. */
    public static ProgressDialog loadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Neither the back key nor a touch outside closes it, so the caller must dismiss it when
        // the work ends.
        dialog.setCancelable(false);
        return dialog;
    }
}
