/*
 * Each constructor builds and shows an AlertDialog straight away; the short one offers only an OK
 * that just closes it. The long one adds an optional icon, a text field for type 3 and a Cancel
 * for every type but 0. Its button handlers look up mListener only when pressed, which is why a
 * listener attached after construction still gets the clicks. The request code is handed back
 * unchanged, so one listener can tell several dialogs apart.
 */
package com.mobile.pokesite.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Shows an alert dialog as soon as it is constructed. Type 0 has OK, type 1 OK and Cancel, and
 * type 3 a one-line text field with OK and Cancel. The buttons report to the listener set after
 * construction, with the request code given here.
 */
public class AlertDialogHelper {

    /**
     * Positive clicks use the one-argument form, except type 3, which also passes the field's
     * text.
     */
    public interface OnAlertDialogListener {
        void onDialogPositiveClick(String requestCode);

        void onDialogPositiveClick(String requestCode, String value);

        void onDialogNegativeClick(String requestCode);
    }

    /**
     * May stay null; a click then only closes the dialog.
     */
    private OnAlertDialogListener mListener;

    public AlertDialogHelper(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public AlertDialogHelper(Context context, String title, String message, int icon, final int type, final String requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        // An icon of 0 means no icon is shown.
        if (icon != 0)
            builder.setIcon(icon);

        // Created for every type but attached only for type 3, so its text is read only in that
        // case.
        final EditText editText = new EditText(context);
        if (type == 3) {
            editText.setSingleLine();
            builder.setView(editText);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener == null)
                    return;
                if (type == 3)
                    mListener.onDialogPositiveClick(requestCode, editText.getText().toString());
                else
                    mListener.onDialogPositiveClick(requestCode);
            }
        });
        // Every type other than 0 gets Cancel, including values with no special meaning such as 2,
        // and it reports through onDialogNegativeClick.
        if (type != 0) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null)
                        mListener.onDialogNegativeClick(requestCode);
                }
            });
        }
        builder.show();
    }

    public void setOnAlertDialogListener(OnAlertDialogListener listener) {
        // Replaces any earlier listener; passing null stops the callbacks.
        mListener = listener;
    }
}
