/*
 * Date-picker dialog that opens on today's date and posts the chosen date on the host activity's
 * fragment bus as an STBusDatePicked with a 1-based month.
 */
package com.melsanex.stm.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.melsanex.stm.bus.STBusDatePicked;
import com.melsanex.stm.ui.STBaseFragmentActivity;

import java.util.Calendar;

/**
 * The Class DatePickerFragment.
 */
public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog starts on the device's current local date.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	/* (non-Javadoc)
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The date is read back from the picker's getters, not from the callback arguments. The
		// month is 0-based, so choosing March sends 3 (getMonth() 2, plus 1).
		view.clearFocus();
		//send a bus notif
		((STBaseFragmentActivity) getActivity()).getFragmentBus().send(
				new STBusDatePicked(view.getYear(), view.getMonth()+1, view.getDayOfMonth()));
	}
}
