/*
 * Abstract base for a two-button prompt in which subclasses supply onTryAgain and onCancelation.
 * The try-again button, the cancel button and a framework cancel each end in one of these two.
 */
package com.melsanex.directory.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import com.melsanex.directory.R;

public abstract class RetryCancelDialog extends PDAlertDialog {

    /**
     * Title and message are kept in fields, and onCreate adds the buttons after the base class has
     * read the arguments.
     */
    public RetryCancelDialog(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        setPositiveText(R.string.try_again);
        setPositiveListener(new OnClickListener() {
            @Override
            public void onClick(PDAlertDialog dialog) {
                // Receives the underlying Dialog; the dialog is dismissed only after this callback
                // returns.
                onTryAgain(dialog.getDialog());
                dialog.dismiss();
            }
        });
        setNegativeText(R.string.cancelButton);
        setNegativeListener(new OnClickListener() {
            @Override
            public void onClick(PDAlertDialog dialog) {
                ((RetryCancelDialog) dialog).onCancelation(dialog.getDialog());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        dismissAllowingStateLoss();
    }

    /**
     * Final and skips the base method, so a back-out reaches onCancelation and never a cancel
     * listener.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        onCancelation(dialog);
    }

    public abstract void onTryAgain(DialogInterface dialog);

    public abstract void onCancelation(DialogInterface dialog);
}
