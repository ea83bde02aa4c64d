/*
 * Lets a user request a password reset for the username typed into the email field. The reset
 * button, the keyboard's enter or done action and an STBusPasswdSubmit event all run
 * checkAthenaNetUser, which asks the server for security questions by email. A non-empty password
 * reset id opens CreatePasswordActivity, while an empty id or most errors fall through to
 * resetEmail, which requests the reset and shows a success or error dialog. enterIsEnabled, the
 * email field and the reset button's enabled state are shared across these paths, and a text
 * watcher refreshes them on each edit. mActivity is set on attach and cleared on detach, and the
 * UI helpers skip their work when it is missing.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusPasswdSubmit;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.data.model.STSecurityQuestionByEmail;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetSecurityQuestionsByEmail;
import com.melsanex.stm.io.net.regpro.NetReqResetUserPassword;
import com.melsanex.stm.ui.CreatePasswordActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

public class ResetPasswordFragment extends STBaseFragment {

	private STBaseFragmentActivity mActivity;
	private View viewMain = null;
	private STFormEditField emailIn = null;
	private boolean enterIsEnabled = false;
	
	private static final String ERROR_ALERT_TAG = "ResetPasswordFragmentErrorMessage";

	private static final int ERROR_EMAIL = 1;
	private static final int ERROR_HTTP = 2;
	private static final int ERROR_PASSWORD_DISABLED_ERROR = 3;
	private static final int ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS = 4;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity; any other activity makes this cast fail.
		this.mActivity = (STBaseFragmentActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		viewMain = inflater.inflate(R.layout.frag_reset_password, container, false);
		// Shows an explanatory dialog each time the view is created; it relies on mActivity, which
		// onAttach has set before this point.
		new STAlertDialog.Builder(viewMain.getContext())
		.addPositiveButton(R.string.got_it)
		.addTitle(R.string.changing_athenaTest_password_title)
		.addText(R.string.changing_athenaTest_password_message)
		.create()
		.show(mActivity.getSupportFragmentManager(), "ValidEntry");
		setupBus();
		setupFeilds();
		return viewMain;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasswordResetView);
	}

	private void setupFeilds() {

		viewMain.findViewById(R.id.reset_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// emailIn is read at click time, after setupFeilds has assigned it further
						// down.
						String username = emailIn.getTextField().getText().toString().trim();
						STAppControl
									.getInstance()
									.getSTCLTracker()
									.trackSelectedControl(
											CLConstants.CLView.STMPasswordResetView,
											CLConstants.CLControl.ResetButton,
											username,
											"username");
						checkAthenaNetUser();
						logResetPasswordSubmitRequestEvent("ResetPassword:SubmitRequest");
					}
				});

		// enterIsEnabled starts false, so the button stays disabled until the text watcher sees a
		// non-blank entry.
		setResetBtnEnabled(enterIsEnabled);

		// adding listener for the help icon
		Button needHelpButton = (Button) viewMain.findViewById(R.id.reg_need_help);
		
		if(needHelpButton != null){
			needHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	STMUtil.openEmailSupport(true, getActivity());
                }
            });
		}
		
		
		emailIn = (STFormEditField) viewMain
				.findViewById(R.id.email_reset_edittext);

		TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Keyboard submits are ignored while enterIsEnabled is false, which includes the
				// time after any submit until the text changes. The listener returns true in every
				// case, consuming the action.
				if (enterIsEnabled) {
					// IME_NULL with ACTION_DOWN covers a plain enter key and IME_ACTION_DONE
					// covers the keyboard's done button; both still require a non-blank entry.
					if (actionId == EditorInfo.IME_NULL
							&& event.getAction() == KeyEvent.ACTION_DOWN) {

						if (isValidEntry()) {
							checkAthenaNetUser();
						}

					} else if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (isValidEntry()) {
							checkAthenaNetUser();
						}
					}
				}
				return true;
			}
		};

		TextWatcher textWatcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable editable) {

				// Each edit recomputes enterIsEnabled and mirrors it onto the button, re-enabling
				// the submits that a request turned off.
				validate();
				setResetBtnEnabled(enterIsEnabled);
			}
		};

		emailIn.getTextField().setOnEditorActionListener(enterListener);
		emailIn.getTextField().requestFocus();
		emailIn.getTextField().addTextChangedListener(textWatcher);
		emailIn.getTextField().requestFocus();

	}
	
	private void logResetPasswordSubmitRequestEvent(String eventName) {
		STMUtil.trackAmplitudeEvent(eventName);
	}

	private void setupBus() {
		registerBusReceiver(new STBusPasswdSubmit(),
				new STBusReceiver() {

					@Override
					public Object onReceive(Object msg) {
						checkAthenaNetUser();
						return null;
					};
				});
	}

	private boolean validate() {
		this.enterIsEnabled = isValidEntry() ? true : false;
		return this.enterIsEnabled;
	}

	private boolean isValidEntry() {
		boolean isValid = false;

		STFormEditField emailIn = (STFormEditField) viewMain
				.findViewById(R.id.email_reset_edittext);

		// Example: an entry of three spaces trims to an empty string, so the entry is invalid.
		String username = emailIn.getText().trim();

		if (username.length() > 0) {
			isValid = true;
		}

		return isValid;

	}

	private void checkAthenaNetUser() {
		String username = emailIn.getTextField().getText().toString().trim();
		// A blank username sends nothing and leaves the UI as it was.
		if (!username.equals("")) {
			setResetBtnEnabled(false);
			setProgressBarVisibility(View.VISIBLE);
			// Clearing the flag blocks repeat keyboard submits until the text changes again.
			enterIsEnabled = false;

			
			NetworkRequest request = new NetReqGetSecurityQuestionsByEmail(
					username)
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

						@Override
						public void onSuccess(final NetworkRequest request,
								Object response) {
							STSecurityQuestionByEmail questionByEmail = (STSecurityQuestionByEmail) response;
							// The button and progress bar are restored before the activity check,
							// so the loading state ends whether or not the result is acted on.
							setResetBtnEnabled(true);
							setProgressBarVisibility(View.GONE);
							if (mActivity != null && mActivity.isActive() && questionByEmail != null) {
								// A non-empty reset id sends the user to CreatePasswordActivity
								// with the username and a flag; an empty id falls back to the
								// email reset request.
								if(questionByEmail.getPasswordResetId().length()>0){
									//Athena.net user: open the password change screen
									Intent createPasswordAthenaNetIntent = new Intent(mActivity,
											CreatePasswordActivity.class);
									createPasswordAthenaNetIntent.putExtra("username",
											username);
									createPasswordAthenaNetIntent.putExtra("athenaNetChangePaassword",
											true);
									mActivity.startActivity(createPasswordAthenaNetIntent);
								}else{
									resetEmail();
								}
							}
						}

						@Override
						public boolean onError(final NetworkRequest request,
								STError error) {
							int errorCode = error.getCode();
							if (mActivity != null && mActivity.isActive()) {
								// USER_HAS_NO_SECURITY_QUES_SET and any code not listed here start
								// a second request through resetEmail; the other three codes show
								// a dialog instead.
								if(errorCode == ErrorCode.App.PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS){
									//Athena.net user but password reset feature is disabled
									showErrorDialog(ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS);
								}else if(errorCode == ErrorCode.App.MAX_SECURITY_QUESTION_ATTEMPT_REACHED){
									showPasswordResetError();
								}else if(errorCode == ErrorCode.App.USER_HAS_NO_SECURITY_QUES_SET){
									resetEmail();
								}else if(errorCode == ErrorCode.App.RESET_PASSWORD_DISABLED_ERROR){
									showErrorDialog(ERROR_PASSWORD_DISABLED_ERROR);
								}else{
								   resetEmail();
								}
							}else{
								// When the host is not active, no dialog or follow-up request is
								// made and only the loading state is undone.
								setResetBtnEnabled(true);
								setProgressBarVisibility(View.GONE);
							}
							return false;
						}
					});

			request.send();
		}
	}

	
	
	private void resetEmail() {
		String username = emailIn.getTextField().getText().toString().trim();
		if (!username.equals("")) {
			setResetBtnEnabled(false);
			setProgressBarVisibility(View.VISIBLE);
			enterIsEnabled = false;

			NetworkRequest request = new NetReqResetUserPassword(username)
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

						@Override
						public void onSuccess(final NetworkRequest request,
								Object response) {

							// The response is read as an Integer: 0 means the reset mail was sent,
							// and any other value is shown as an email-not-found error.
							Integer serverResponse = (Integer) response;

							setResetBtnEnabled(true);
							setProgressBarVisibility(View.GONE);
							// 0 means success

							if (serverResponse.intValue() == 0) {
								showSuccessDialog();
							} else {
								showErrorDialog(ERROR_EMAIL);
							}
						}

						@Override
						public boolean onError(final NetworkRequest request,
								STError error) {
							setResetBtnEnabled(true);
							setProgressBarVisibility(View.GONE);
							// Unlike checkAthenaNetUser, errors here go to the base class
							// handleError, whose result is returned to the request.
							return handleError(error, request);
						}
					});

			request.send();
		}
	}

	private void showErrorDialog(int errorID) {
		// The loading state is undone even when the fragment is hidden and no dialog appears.
		setResetBtnEnabled(true);
		setProgressBarVisibility(View.GONE);
		if (isVisible() && isActive()) {
			// An unmatched code keeps the connection error title and message set here.
			int message = R.string.connection_error;
			int title = R.string.error;
			switch (errorID) {
			case ERROR_EMAIL:
				message = R.string.try_entering_your_email_address_again_;
				title = R.string.email_not_found;
				break;
			case ERROR_HTTP:
				message = R.string.connection_error;
				title = R.string.error;
				break;
			case ERROR_PASSWORD_DISABLED_ERROR:
				message = R.string.user_has_no_security_ques_set;
				title = R.string.password_not_reset_title;
				break;
			case ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS:
				message = R.string.password_reset_not_support_for_enterprise_users;
				title = R.string.error;
			default:
				break;
			}

			// Clearing the field fires the text watcher, which finds the entry blank, sets
			// enterIsEnabled to false and disables the button until the user types again.
			emailIn.getTextField().setText("");
			new STAlertDialog.Builder(viewMain.getContext())
					.addPositiveButton(R.string.try_again)
					.addTitle(title)
					.addText(message)
					.create()
					.show(mActivity.getSupportFragmentManager(),
							ERROR_ALERT_TAG);
		}
	}
	
	private void showPasswordResetError(){
		setResetBtnEnabled(true);
		setProgressBarVisibility(View.GONE);
		if (isVisible() && isActive()){
			final STAlertDialog alert = new STAlertDialog.Builder(mActivity)
								.addNegativeButton(R.string.close)
								.addTitle(R.string.password_reset_error_title)
								.addText(R.string.password_reset_error_txt)
								.create();
			alert.setNegativeButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closing this dialog asks the fragment bus to launch the login activity;
					// nothing is sent when no bus is available.
					if(getFragmentBus() != null){
						getFragmentBus().send(new STBusNotify("launchLoginActivity"));
					}
				}
			});
			alert.show(mActivity.getSupportFragmentManager(),
							ERROR_ALERT_TAG);
		}
	}

	private void showSuccessDialog() {
		if (isVisible() && isActive()) {
			String message = mActivity.getResources().getString(
					R.string.a_link_to_reset_your_password_was_sent_to);
			// The email is captured before the field is cleared so the message can end with it;
			// clearing also disables the button through the text watcher.
			String email = emailIn.getTextField().getText().toString().trim();
			emailIn.getTextField().setText("");

			final STAlertDialog alert = new STAlertDialog.Builder(
					viewMain.getContext())
					.addPositiveButton(R.string.ok)
					.addTitle(R.string.recovery_email_sent)
					.addText(message + email).create();
			alert.setPositiveButtonListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Pressing OK posts STBusShowLoginFrag on the host's bus.
					mActivity.getFragmentBus().send(new STBusShowLoginFrag(3));
				}
			});
			alert.show(mActivity.getSupportFragmentManager(),
					"ValidEntry");
		}
	}

	private void setResetBtnEnabled(boolean isEnabled) {
		// Network callbacks can arrive after detach, so both view helpers do nothing when the
		// activity is null or finishing.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		viewMain.findViewById(R.id.reset_btn).setEnabled(isEnabled);
	}

	private void setProgressBarVisibility(int viewState) {
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		viewMain.findViewById(R.id.ln_wait).setVisibility(viewState);
	}

	
}
