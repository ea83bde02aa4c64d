/*
 * Finds storage-full conditions and shows at most one alert for them at a time. handleError claims
 * any code in STORAGE_FULL_ERRORS and shows the dialog only while the static errorShowing flag is
 * false. The dialog's show and dismiss listeners keep that flag in step across all instances.
 * isStorageFullException lets other code treat a thrown exception as storage-full. It matches the
 * Android and SQLCipher full exceptions by type and an IOException by its message text.
 */
package com.melsanex.stm.ui.error;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.AlertActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;

import java.io.IOException;

public class StorageFullErrorHandler implements ErrorHandler, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
	private STBaseFragmentActivity mActivity;
	protected ErrorHandlerCallbacks mCallbacks;

	/**
	 * Static, so the one-dialog rule holds across every instance.
	 */
	private static volatile boolean errorShowing = false;

	/**
	 * Codes that handleError claims; isStorageFullError compares them by exact int equality.
	 */
	private final static int[] STORAGE_FULL_ERRORS = { ErrorCode.App.ERROR_STORAGE_FULL };


	public StorageFullErrorHandler(STBaseFragmentActivity activity, ErrorHandlerCallbacks callbacks) {
		this.mActivity = activity;
		this.mCallbacks = callbacks;
	}

	/**
	 * Only a positive button is wired; it reports "positive" and then onPostHandleError. On the
	 * AlertActivity fallback path, the flag is not set.
	 */
	public void showAlert(final int errcode, final Object data) {
		if(mActivity != null && mActivity.isActive() && !mActivity.isFinishing()) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			final STAlertDialog alert = AlertFactory.getAlert(errcode, data, mActivity);
			setAlertListeners(alert);

			alert.setPositiveButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					getCallbacks().onAlertButton( "positive", errcode, data );
					getCallbacks().onPostHandleError( errcode, data );
				}
			});

			// Set before show, so an error that comes in at once is blocked before onShow fires.
			setErrorShowing(true);
			alert.show(fm, "Error message");
		} else {
			EPOCLogger.d("Warning! Attempting to handle error when activity is destroyed.");
			final Context appContext = STAppControl.getInstance().getContext();
			final Intent intent = new Intent(appContext, AlertActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("errorCode", errcode);
			appContext.startActivity(intent);
		}
	}

	@Override
	public boolean handleError( STError error, Object data ) {
		int errcode = error.getCode();
		boolean handled = false;
		if ( isStorageFullError( errcode ) ) {
			// A repeat error is still reported as handled even when no new dialog opens.
			if (!isErrorShowing()) {
				showAlert(errcode, data);
			}
			handled = true;
		}

		return handled;
	}


	@Override
	public ErrorHandlerCallbacks getCallbacks() {
		return mCallbacks;
	}


	public static boolean isStorageFullError(int errcode) {
		boolean fullStorageError = false;
		for(int code : STORAGE_FULL_ERRORS){
			if(code == errcode){
				fullStorageError = true;
				break;
			}
		}
		return fullStorageError;
	}

	/**
	 * Example: an IOException with "no space left on device" is true, since the match ignores
	 * case. An IOException with a null message is false, because equalsIgnoreCase(null) returns
	 * false.
	 */
	public static boolean isStorageFullException(Throwable e) {

		if (e == null) return false;

		if (e instanceof IOException) {
			// matched by message text, the message may be null
			String message = e.getMessage();
			if ("Not enough space".equalsIgnoreCase(message) || "There is not enough space on the disk".equalsIgnoreCase(message) || 
					"No space left on device".equalsIgnoreCase(message)) {
					return true;
			}
		} else if (e instanceof SQLiteFullException || e instanceof net.sqlcipher.database.SQLiteFullException) {
				return true;
		}
		return false;
	}

	public static boolean isErrorShowing(){
		return errorShowing;
	}

	private void setAlertListeners(STAlertDialog alert) {
		if(alert != null){
			alert.setOnShowListener(this);
			alert.setOnDismissListener(this);
		}
	}

	/**
	 * Clearing the flag here is what lets the next storage error show a dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		setErrorShowing(false);		
	}

	@Override
	public void onShow(DialogInterface dialog) {
		setErrorShowing(true);		
	}
	/**
	 * Static setter that changes the flag for every instance.
	 */
	public static void setErrorShowing(boolean error) {
		StorageFullErrorHandler.errorShowing = error;
	}
}
