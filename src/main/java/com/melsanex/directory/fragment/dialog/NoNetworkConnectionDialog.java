/*
 * Shows a plain framework alert with a fixed title, one of two messages chosen by Type, and an OK
 * button that only dismisses it.
 */
package com.melsanex.directory.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melsanex.directory.R;

public class NoNetworkConnectionDialog extends DialogFragment {

    public enum Type {
        OPERATION, SAVE
    }

    /**
     * The resource id is chosen once in the constructor and is not put in the arguments. A
     * fragment recreated by the framework goes through the no-argument constructor, so it shows
     * the operation message.
     */
    private final int mMessageId;

    public NoNetworkConnectionDialog() {
        mMessageId = R.string.network_connection_required_for_operation;
    }

    public NoNetworkConnectionDialog(Type type) {
        if (type == Type.OPERATION) {
            mMessageId = R.string.network_connection_required_for_operation;
        } else {
            // Any type other than OPERATION, which here means SAVE, gets the save message.
            mMessageId = R.string.network_connection_required_for_save;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(getActivity());
        builder.setTitle("No Network Connection");
        builder.setMessage(getString(mMessageId));
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

        return builder.create();
    }
}
