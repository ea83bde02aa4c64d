/*
 * Shows the sign-in failure prompt on top of PDAlertDialog. Whichever way the user leaves it,
 * control passes to PDBridge's exitProviderDirectory with a flag: true for the sign-in button, and
 * false for cancel or a back-out.
 */
package com.melsanex.directory.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import com.melsanex.directory.R;
import com.melsanex.directory.integration.PDBridge;

public class AuthenticationFailedDialog extends PDAlertDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These are set after super.onCreate so that values read from an arguments bundle cannot
		// overwrite them.
		setTitle(R.string.authentication_failed_title);
		setMessage(R.string.authentication_failed_message);
		setPositiveText(R.string.signInButton);
		setNegativeText(R.string.cancelButton);
		setPositiveListener(new OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				PDBridge.getInstance().exitProviderDirectory(
						getActivity(), true);
			}
		});

		setNegativeListener(new OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				PDBridge.getInstance().exitProviderDirectory(
						getActivity(), false);
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// This replaces the base cancel handling without calling it, so a cancel listener set on
		// PDAlertDialog never runs here.
		dialog.dismiss();
		PDBridge.getInstance().exitProviderDirectory(getActivity(),
				false);
	}
}
