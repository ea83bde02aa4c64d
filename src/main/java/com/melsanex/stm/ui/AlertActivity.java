/*
 * Shows one error alert that AlertFactory builds from the intent's errorCode and data extras, and
 * closes the activity when the alert's positive button is pressed.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.AlertFactory;

public class AlertActivity extends STBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below Android O the screen is locked to portrait.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		EPOCLogger.d("Warning! AlertActivity is created which means the code may need to be revisited.");
		Intent intent = getIntent();
		Bundle data = intent.getBundleExtra("data");
		// errorCode defaults to 1 when the extra is absent.
		int errorCode = intent.getIntExtra("errorCode", 1);

		// Build the dialog
		FragmentManager mgr = getSupportFragmentManager();

		// And show the message
		STAlertDialog alert = AlertFactory.getAlert(errorCode, data, this);
		alert.setPositiveButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				// And finish
				finish();
			}
		});
		alert.show(mgr, "Error message");
	}
}
