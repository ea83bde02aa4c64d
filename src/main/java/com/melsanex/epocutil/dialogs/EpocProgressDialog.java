/*
 * Builds, configures and shows a progress dialog in one call; show returns it already showing, so
 * the caller keeps it to dismiss later.
 */
package com.melsanex.epocutil.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog with a message.
 */
public class EpocProgressDialog extends ProgressDialog {

	public EpocProgressDialog(Context context) {
		super(context);
	}

	public static EpocProgressDialog show(Context context, CharSequence title, CharSequence message, boolean cancelable) {
		EpocProgressDialog dialog = new EpocProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// No progress value is ever set, so the dialog only spins.
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
