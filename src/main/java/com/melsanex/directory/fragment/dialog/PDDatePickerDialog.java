/*
 * A date picker fragment seeded from a Calendar. newInstance stores year, month and day in the
 * arguments, and onCreateDialog builds a DatePickerDialog from them with this fragment as its
 * callback. onDateSet then forwards the chosen date to the stored listener or, if there is none,
 * to the hosting activity.
 */
package com.melsanex.directory.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class PDDatePickerDialog extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	// A named class holds the listener: the fragment manager refuses to show an anonymous fragment.
	private DatePickerDialog.OnDateSetListener listener;

	public static PDDatePickerDialog newInstance(Calendar c,
	    final DatePickerDialog.OnDateSetListener listener) {
		PDDatePickerDialog dialog = new PDDatePickerDialog();
		dialog.listener = listener;

		Bundle args = new Bundle();
		// MONTH is zero-based, which is also what DatePickerDialog expects, so it passes through
		// unchanged; a Calendar in March, for example, stores 2.
		args.putInt("year", c.get(Calendar.YEAR));
		args.putInt("month", c.get(Calendar.MONTH));
		args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments exist only for instances made by newInstance.
		Bundle b = getArguments();
		
		int year = b.getInt("year");
		int month = b.getInt("month");
		int day = b.getInt("day");

		DatePickerDialog datePicker = new DatePickerDialog(
																												getActivity(),
																												PDDatePickerDialog.this, year,
																												month, day);
		datePicker.setTitle("Date of Birth");
		return datePicker;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
	    int dayOfMonth) {
		// A fragment made anew (after rotation) lost the listener: the screen that showed it takes the date.
		if (listener == null && getActivity() instanceof DatePickerDialog.OnDateSetListener) {
			listener = (DatePickerDialog.OnDateSetListener) getActivity();
		}
		// When neither a listener nor a listening activity is available, the date is dropped.
		if (listener != null) {
			listener.onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}

}
