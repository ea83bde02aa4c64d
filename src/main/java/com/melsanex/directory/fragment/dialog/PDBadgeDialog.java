/*
 * A fixed, non-cancelable dialog with a badge icon, plus a title and text from the activity's
 * resources. Its single close button only dismisses, and it dismisses itself when state is saved.
 */
package com.melsanex.directory.fragment.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.melsanex.directory.R;

public class PDBadgeDialog extends PDAlertDialog {
	
	/**
	 * Resources come from the activity because the fragment is not attached during construction.
	 */
	public PDBadgeDialog(Activity activity) {
		
		Resources resources = activity.getResources();

		setTitleIcon(R.drawable.ic_badge);
		setTitle(resources.getString(R.string.directory_vip_dialog_title));
		setMessage(resources.getString(R.string.directory_vip_dialog_text));
		setNegativeListener(new OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				dialog.dismiss();
				
			}
		});
		setNegativeText(resources.getString(R.string.directory_vip_close_dialog_text));
		setDialogCancelable(false);
	}
	
	 @Override
	public void onSaveInstanceState(Bundle outState) {
		dismissAllowingStateLoss();
	}
}
