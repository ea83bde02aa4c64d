/*
 * Offers a list of privacy choices from PrivacyItemsAdapter. Tapping a row reports position 0 to
 * the listener as opt-in true and any other row as false, then closes the dialog. The listener
 * doubles as the context, so it must be a ContextThemeWrapper such as an activity, or the cast
 * throws. The only button is labelled cancel and just dismisses, and the dialog is marked
 * non-cancelable.
 */
package com.melsanex.directory.fragment.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.adapters.PrivacyItemsAdapter;
import com.melsanex.directory.listener.PDPrivacySettingDialogListener;

public class OptOutConfirmationDialog extends PDAlertDialog {

	public OptOutConfirmationDialog(final PDPrivacySettingDialogListener listener) {

		// Resources come from the listener because the fragment is not yet attached while its
		// constructor runs.
		ContextThemeWrapper activity = (ContextThemeWrapper) listener;
		Resources resources = activity.getResources();

		setTitle(resources.getString(R.string.directory_optout_dialog_title));
		setAdapter(new PrivacyItemsAdapter(activity));
		setItemClicklistener(new PDAlertDialog.OnItemClickListener() {

			@Override
			public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent,
					View view, int position, long id) {
				listener.handleOptInToggle(position == 0);
				dialog.dismiss();

			}
		});

		setPositiveListener(new PDAlertDialog.OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				dialog.dismiss();

			}
		});
		setPositiveText(resources.getString(R.string.cancelButton));
		setDialogCancelable(false);

	}

	/**
	 * Works like the other constructor, except that the adapter first marks the row at
	 * selectedItemIndex as selected.
	 */
	public OptOutConfirmationDialog(final PDPrivacySettingDialogListener listener, int selectedItemIndex) {

		ContextThemeWrapper activity = (ContextThemeWrapper) listener;
		Resources resources = activity.getResources();

		setTitle(resources.getString(R.string.directory_optout_dialog_title));
		PrivacyItemsAdapter adapter = new PrivacyItemsAdapter(activity);
		adapter.setSelectedItemIndex(selectedItemIndex);
		setAdapter(adapter);
		setItemClicklistener(new PDAlertDialog.OnItemClickListener() {

			@Override
			public void onItemClick(
					PDAlertDialog dialog, AdapterView<?> parent,
					View view, int position, long id) {
				listener.handleOptInToggle(position == 0);
				dialog.dismiss();

			}
		});

		setPositiveListener(new PDAlertDialog.OnClickListener() {
			@Override
			public void onClick(PDAlertDialog dialog) {
				dialog.dismiss();

			}
		});
		setPositiveText(resources.getString(R.string.cancelButton));
		setDialogCancelable(false);
	}

	/**
	 * Dismisses the dialog whenever state is saved, without calling the base method.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		dismissAllowingStateLoss();
	}

}
