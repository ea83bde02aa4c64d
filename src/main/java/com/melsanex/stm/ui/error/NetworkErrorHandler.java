/*
 * Turns failures of network requests into dialogs, toasts or navigation. handleError is the entry
 * point and acts only when the data is a NetworkRequest. A server message is shown as is, fatal
 * codes go through handleFatalError, and authorization codes go to showLoginAlert or the login
 * screen. Any other code gets showRetryAlert or showAlert, chosen by whether the request can be
 * retried. Each dialog path first checks that the held activity can host a dialog, and otherwise
 * starts AlertActivity with the error code. A static flag shared by all instances keeps a second
 * generic network alert from opening over one already on screen.
 */
package com.melsanex.stm.ui.error;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.AlertActivity;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.StartupActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.wrappers.STCLTrackManager;

public class NetworkErrorHandler implements ErrorHandler, DialogInterface.OnShowListener,DialogInterface.OnDismissListener{
	/**
	 * Static and volatile so every instance sees the same value. It is set true when an alert is
	 * shown and in onShow, and false in onDismiss.
	 */
	private static  volatile boolean networkAlertShowing = false;
	/**
	 * Codes that count as fatal. isFatalError scans this array and compares each entry to the code
	 * by exact int equality.
	 */
	private final static int[] FATAL_SERVER_ERRORS = { ErrorCode.App.FATAL_GENERIC, ErrorCode.App.FATAL_NO_ACCESS };

	/**
	 * Activity that hosts the dialogs. It may be null, and then the code-based alert paths fall
	 * back to AlertActivity.
	 */
	private STBaseFragmentActivity mActivity;
	/**
	 * Receives the button presses and the post-handling notifications through getCallbacks.
	 */
	protected ErrorHandlerCallbacks mCallbacks;

	public NetworkErrorHandler(STBaseFragmentActivity activity, ErrorHandlerCallbacks callbacks) {
		this.mActivity = activity;
		this.mCallbacks = callbacks;
	}

	/**
	 * Positive and negative buttons both report their name and then onPostHandleError. Sync-error
	 * analytics (button tap and view appearance) are recorded only for codes other than
	 * ERROR_CODE_NETWORK, and only when the tracker is not null. The view-appeared event is logged
	 * on both the dialog path and the fallback path.
	 */
	public void showAlert(final int errcode, final Object data) {
		final STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
		if(mActivity != null && mActivity.isActive() && !mActivity.isFinishing()) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			final STAlertDialog alert = AlertFactory.getAlert(errcode, data, mActivity);
			// Makes this handler the dialog's show and dismiss listener, so closing the dialog
			// clears the static flag again.
			setAlertListeners(alert);

			alert.setPositiveButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (errcode != ErrorCode.App.ERROR_CODE_NETWORK) {
						if (clTracker != null) {
							clTracker.trackSelectedControl(CLConstants.CLView.STMBGSyncErrorView, CLConstants.CLControl.OkButton);
						}
					}
					getCallbacks().onAlertButton( "positive", errcode, data );
					getCallbacks().onPostHandleError( errcode, data );
				}
			});

			alert.setNegativeButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					getCallbacks().onAlertButton("negative", errcode, data);
					getCallbacks().onPostHandleError( errcode, data );
				}
			});

			// The flag is set before show, so an error that arrives before onShow fires already
			// sees an alert as showing.
			setNetworkAlertShowing(true);
			alert.show(fm, "Error message");
		} else {
			EPOCLogger.d("Warning! Attempting to handle error when activity is destroyed.");
			// Without a usable activity, the alert opens as its own activity from the application
			// context. NEW_TASK is required when starting from a non-activity context. Only the
			// code is passed; the data object is not.
			final Context appContext = STAppControl.getInstance().getContext();
			final Intent intent = new Intent(appContext, AlertActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("errorCode", errcode);
			appContext.startActivity(intent);
		}
		if (errcode != ErrorCode.App.ERROR_CODE_NETWORK) {
			if (clTracker != null) {
				clTracker.trackViewAppeared(CLConstants.CLView.STMBGSyncErrorView);
			}
		}
	}
	
	/**
	 * One-button dialog for a server-supplied message, and its button only dismisses it. It sets
	 * no static flag and calls no callbacks. When the activity is unusable it logs and returns,
	 * with no AlertActivity fallback.
	 */
	public void showAlert(final String title, final String message) {
		if (mActivity == null || !mActivity.isActive() || mActivity.isFinishing()) {
			EPOCLogger.d("Warning! Attempting to handle error when activity is destroyed.");
			return;
		}
		final STAlertDialog alert = AlertFactory.getAlert(title, message, "OK", null, mActivity);		
		alert.setPositiveButtonListener(new View.OnClickListener() { 
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		
		alert.show(mActivity.getSupportFragmentManager(), "Error");
	}

	/**
	 * Like the code-based showAlert, but its positive button retries the request. The retry button
	 * reports "retry" without onPostHandleError, while the negative button reports both. The
	 * tracker is read here without a null check.
	 */
	public void showRetryAlert(final int errcode, final Object data) {

		if(mActivity != null && mActivity.isActive() && !mActivity.isFinishing()) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			final STAlertDialog alert = AlertFactory.getAlert(errcode, data, mActivity);
			setAlertListeners(alert);

			alert.setPositiveButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (errcode != ErrorCode.App.ERROR_CODE_NETWORK) {
						STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMBGSyncErrorView, CLConstants.CLControl.TryAgainButton);
					}
					// The cast relies on handleError having already checked that data is a
					// NetworkRequest. canRetry is checked again at click time, not only when the
					// dialog was chosen.
					NetworkRequest nr = (NetworkRequest)data;
					if(nr.canRetry()) {
						nr.retry();
					}
					getCallbacks().onAlertButton("retry", errcode, data );
				}
			});

			alert.setNegativeButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (errcode != ErrorCode.App.ERROR_CODE_NETWORK) {
						STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMBGSyncErrorView, CLConstants.CLControl.OkButton);
					}
					getCallbacks().onAlertButton("negative", errcode, data);
					getCallbacks().onPostHandleError( errcode, data );
				}
			});
			setNetworkAlertShowing(true);
			alert.show(fm, "Error message");
		} else {
			EPOCLogger.d("Warning! Attempting to handle error when activity is destroyed.");
			final Context appContext = STAppControl.getInstance().getContext();
			final Intent intent = new Intent(appContext, AlertActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("errorCode", errcode);
			appContext.startActivity(intent);
		}

		if (errcode != ErrorCode.App.ERROR_CODE_NETWORK) {
			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMBGSyncErrorView);
		}
	}

	/**
	 * Alert for authorization failures, with one positive button that picks where to navigate by
	 * code. Show and dismiss listeners are not set here, so this alert never changes the static
	 * network-alert flag.
	 */
	public void showLoginAlert(final int errcode, final Object data) {
		if(mActivity != null && mActivity.isActive() && !mActivity.isFinishing()) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			final STAlertDialog alert = AlertFactory.getAlert(errcode, data, mActivity);
			alert.setPositiveButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMExpiredTokenErrorView,CLConstants.CLControl.LoginButton);
					switch (errcode) {
					case ErrorCode.App.NOT_AN_STM_USER:
						goToLogin();
						break;
					case ErrorCode.App.FATAL_NO_ACCESS:
						// Network work is stopped before StartupActivity is started with CLEAR_TOP
						// and NEW_TASK.
						STAppControl.getInstance().stopNetworkOperations();
						final Intent intent = new Intent(mActivity, StartupActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						mActivity.startActivity(intent);
						break;
					case ErrorCode.App.ERROR_UNAUTH:
						// Skips reopening login when the user is already on LoginActivity. The
						// extra marks this as a re-login.
						if (!(mActivity instanceof LoginActivity)) {
							final Intent loginIntent = new Intent(mActivity, LoginActivity.class);
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							loginIntent.putExtra("xtraIsRelogin", true);
							mActivity.startActivity(loginIntent);
						}
						break;
					default:
						// Any code not matched above logs the user out.
						STAppControl.getInstance().logout();
						break;
					}
				}
			});
			alert.show(fm, "Error message");
		} else {
			EPOCLogger.d("Warning! Attempting to handle re-login error when activity is destroyed.");
			final Context appContext = STAppControl.getInstance().getContext();
			final Intent intent = new Intent(appContext, AlertActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("errorCode", errcode);
			appContext.startActivity(intent);
		}

		STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
		if (clTracker != null) {
			clTracker.trackViewAppeared(CLConstants.CLView.STMExpiredTokenErrorView);
		}
	}

	/**
	 * Opens LoginActivity with CLEAR_TOP and NEW_TASK, unless the current activity already is a
	 * LoginActivity.
	 */
	private void goToLogin() {
		if (!(mActivity instanceof LoginActivity)) {
			final Intent intent = new Intent(mActivity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Example: FATAL_NO_ACCESS gives true, and ERROR_UNAUTH gives false because it is not in
	 * FATAL_SERVER_ERRORS.
	 */
	public static boolean isFatalError(int errcode) {
		boolean fatal = false;
		for(int code : FATAL_SERVER_ERRORS){
			if(code == errcode){
				fatal = true;
				break;
			}
		}
		return fatal;
	}

	/**
	 * Every fatal code stops network operations first. FATAL_GENERIC then logs out at once, while
	 * FATAL_NO_ACCESS shows the login alert, whose button restarts at StartupActivity. A true
	 * result tells handleError to skip its own per-code switch.
	 */
	public boolean handleFatalError(int errcode) {
		if(isFatalError(errcode)){
			final STAppControl appControl = STAppControl.getInstance();
			appControl.stopNetworkOperations();

			if (errcode != ErrorCode.App.FATAL_NO_ACCESS) {
				appControl.logout(); 
			} else {
				showLoginAlert(errcode, null);
			}
		}
		
		return isFatalError(errcode);
	}

	@Override
	public boolean handleError( STError error, Object data ) {
		int errcode = error.getCode();
		boolean handled = false;
		// Any NetworkRequest data counts as handled, ERROR_CODE_NONE included. The one exception
		// is the server-message case, which returns false. Any other kind of data returns false
		// with no action.
		if (data instanceof NetworkRequest) {
			
			handled = true;
			
			// A non-empty server message takes priority over the code, and no fatal, login or
			// retry logic runs for it.
			if (error.getMessage() != null && error.getMessage().length() > 0) {
				showAlert("Server Error", error.getMessage());
				return false;
			} 
			NetworkRequest nr = (NetworkRequest)data;
						
			if (errcode != ErrorCode.App.ERROR_CODE_NONE) {
				// Retry eligibility is read before fatal handling, which may stop network
				// operations.
				boolean showRetry = nr.canRetry();
				
				if (!handleFatalError(errcode)) {
					switch (errcode) {
						case ErrorCode.App.ERROR_UNAUTH:
							// The current user's token is cleared, if there is a user, before the
							// re-login prompt.
							if (STUser.getCurrentUser() != null) {
								STUser.getCurrentUser().settoken(null);
							}
							showLoginAlert(errcode, null);
							break;
						case ErrorCode.App.NOT_AN_STM_USER:
							EPOCLogger.d("Handling Error - NOT_AN_STM_USER");
							// Network work is stopped and login opens directly, with no dialog.
							STAppControl.getInstance().stopNetworkOperations();
							goToLogin();
							break;
						case ErrorCode.App.INVALID_USER_CREDENTIALS:
							// Bad credentials only show a toast, using the activity as context.
							Toast.makeText( mActivity, R.string.login_error, Toast.LENGTH_LONG ).show();
							break;
						default:
							// A generic error is dropped while another network alert is showing.
							// Otherwise a retryable request gets the retry dialog and any other
							// request the plain one.
							if (!isNetworkAlertShowing()) {
								if (showRetry) {
									showRetryAlert(errcode, data);
								} else {
									showAlert(errcode, data);
								}
								break;
							}

					}
				}
			}
		}
		return handled;
	}
	
	@Override
	public ErrorHandlerCallbacks getCallbacks() {
		return mCallbacks;
	}
	
	/**
	 * Static, so any caller can check whether a network alert is showing without an instance.
	 */
	public static boolean isNetworkAlertShowing(){
		return networkAlertShowing;
	}
	private void setAlertListeners(STAlertDialog alert) {
		if(alert != null){
			alert.setOnShowListener(this);
			alert.setOnDismissListener(this);
		}
		
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the flag when any dialog this handler listens to is dismissed.
		setNetworkAlertShowing(false);		
	}
	@Override
	public void onShow(DialogInterface dialog) {
		// Sets the flag again on show, which covers dialogs whose flag was cleared between show()
		// and display.
		setNetworkAlertShowing(true);		
	}
	public static void setNetworkAlertShowing(boolean networkAlertShowing) {
		NetworkErrorHandler.networkAlertShowing = networkAlertShowing;
	}
}
