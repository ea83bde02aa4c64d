/*
 * Shows three security questions fetched for a username, collects an answer to each, and sends the
 * answers to be validated. onCreateView reads the arguments, starts the question request and wires
 * the answer fields. A successful fetch stores the password reset id and the question list and
 * fills the question labels; Continue stays disabled until all three answers are non-blank.
 * Continue copies the answers into the question objects and sends the validation request, whose
 * result either posts a status update on the fragment bus or shows an alert. mActivity is set in
 * onAttach and cleared in onDetach, and every network callback checks it so that late responses do
 * not touch the views.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.data.model.STSecurityQuestion;
import com.melsanex.stm.data.model.STSecurityQuestionByEmail;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetSecurityQuestionsByEmail;
import com.melsanex.stm.io.net.regpro.NetReqValidateSecurityQuestions;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.List;

public class ValidateSecurityAnswerFragment extends STBaseFragment {

	/**
	 * Cast from the attaching activity, so the host must be an STBaseFragmentActivity. It is null
	 * after onDetach, which is why callbacks test it together with isActive.
	 */
	private STBaseFragmentActivity mActivity;

	private static final String VALIDATE_SECURITY_QUES_TAG = "ValidateSecurityAnswerFragment.ValidateSecurityQuestionTag";

	/**
	 * Starts as an empty Bundle but is replaced by the arguments Bundle when one exists. The
	 * passwordResetId and token added on success therefore go into that same object, which is then
	 * sent on the bus.
	 */
	private Bundle mFormFields = new Bundle();

	private STFormEditField mSecurityAnswer1 = null, mSecurityAnswer2 = null,
			mSecurityAnswer3 = null;

	/**
	 * Stays null until the question fetch succeeds, and setUserAnswer returns early while it is
	 * null.
	 */
	private List<STSecurityQuestion> mSecurityQuestionList;
	private String mUsername;
	private View mView;
	/**
	 * Comes from the question response and must be sent back with the validation request.
	 */
	private String mPasswordResetId;

	/**
	 * With null arguments the fragment has no arguments, so mUsername stays null and the fetch is
	 * built with null.
	 */
	public static ValidateSecurityAnswerFragment newInstance(Bundle arguments) {
		ValidateSecurityAnswerFragment frag = new ValidateSecurityAnswerFragment();
		if (arguments != null) {
			frag.setArguments(arguments);
		}
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.frag_validate_security_answer,
				container, false);

		// Both fetch callbacks hide the spinner again, and setProgressBarVisibility only acts
		// while the activity is active.
		setProgressBarVisibility(View.VISIBLE);
		Bundle arguments = getArguments();
		if (arguments != null) {
			mFormFields = arguments;
			mUsername = arguments.getString("username");
		}

		// The fetch is sent before the fields are wired. setSecurtyQuestion only touches the
		// question labels in mView, which is already inflated by this point.
		getSecurityQuestion();
		setupFields();
		return mView;
	}

	private void getSecurityQuestion() {
		NetReqGetSecurityQuestionsByEmail getSecurityQuestionsReqByEmail = new NetReqGetSecurityQuestionsByEmail(
				mUsername);
		getSecurityQuestionsReqByEmail
				.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest req, Object response) {
						STSecurityQuestionByEmail securityQuestionByEmail = (STSecurityQuestionByEmail) response;
						setProgressBarVisibility(View.GONE);
						// A null response returns without any dialog, leaving the labels unfilled
						// and the spinner hidden.
						if (mActivity == null || !mActivity.isActive()) {
							return;
						} else if (securityQuestionByEmail == null) {
							return;
						}
						mPasswordResetId = securityQuestionByEmail
								.getPasswordResetId();
						mSecurityQuestionList = securityQuestionByEmail
								.getQuestions();

						setSecurtyQuestion();
					}

					@Override
					public boolean onError(NetworkRequest req, STError error) {
						setProgressBarVisibility(View.GONE);
						if (mActivity == null || !mActivity.isActive()) {
							return false;
						}
						// Any fetch error shows the connection dialog, whose OK button sends
						// launchLoginActivity.
						showConnectionError();
						return false;
					}
				});

		getSecurityQuestionsReqByEmail.send();
	}

	private void setupFields() {
		mSecurityAnswer1 = (STFormEditField) mView
				.findViewById(R.id.security_answer_1);
		mSecurityAnswer2 = (STFormEditField) mView
				.findViewById(R.id.security_answer_2);
		mSecurityAnswer3 = (STFormEditField) mView
				.findViewById(R.id.security_answer_3);

		final View mViewContinue = mView.findViewById(R.id.continue_btn);
		// Disabled until validate() reports three non-blank answers.
		mViewContinue.setEnabled(false);

		TextWatcher textWatcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable editable) {
				// The one watcher is shared by all three fields, so any edit re-checks all of
				// them. For example, "  " in field 2 trims to length 0 and keeps the button
				// disabled.
				mViewContinue.setEnabled(validate());
			}
		};

		TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Hardware Enter (IME_NULL with ACTION_DOWN) and the Done action both hide the
				// keyboard. Returning true consumes every action on the third field, the only
				// field given this listener.
				if (actionId == EditorInfo.IME_NULL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					hideSoftKeyboard();
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideSoftKeyboard();
				}
				return true;
			}
		};

		mSecurityAnswer1.getTextField().addTextChangedListener(textWatcher);
		mSecurityAnswer2.getTextField().addTextChangedListener(textWatcher);
		mSecurityAnswer3.getTextField().addTextChangedListener(textWatcher);
		mSecurityAnswer3.getTextField()
				.setOnEditorActionListener(editActionListener);

		mViewContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STAppControl.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(
								CLView.STMSecurityQuestionsView,
								CLControl.ContinueButton);
				setUserAnswer();
			}
		});
	}

	private void setSecurtyQuestion() {
		// Labels are filled only for exactly three questions; any other count leaves the layout's
		// own text in place.
		if (mSecurityQuestionList != null && mSecurityQuestionList.size() == 3) {
			((TextView) mView.findViewById(R.id.securty_question_1))
					.setText("1. "
							+ mSecurityQuestionList.get(0).getQuestion());
			((TextView) mView.findViewById(R.id.securty_question_2))
					.setText("2. "
							+ mSecurityQuestionList.get(1).getQuestion());
			((TextView) mView.findViewById(R.id.securty_question_3))
					.setText("3. "
							+ mSecurityQuestionList.get(2).getQuestion());
		}
	}

	private void hideSoftKeyboard() {
		// Hides the keyboard through the third answer field, the field that has the editor
		// listener.
		STMUtil.hideSoftKeyboard(mActivity, mSecurityAnswer3);
	}

	private void setUserAnswer() {
		// Raw text is sent untrimmed, even though validate() checks trimmed lengths.
		String userAnswer1 = mSecurityAnswer1.getTextField().getText()
				.toString();
		String userAnswer2 = mSecurityAnswer2.getTextField().getText()
				.toString();
		String userAnswer3 = mSecurityAnswer3.getTextField().getText()
				.toString();

		// The answers are stored only when mSecurityQuestionList holds at least three entries.
		if (mSecurityQuestionList == null || mSecurityQuestionList.size() < 3) {
			// No request is sent and no message is shown, for example while the fetch has not yet
			// succeeded.
			return;
		}
		mSecurityQuestionList.get(0).setUserAnswer(userAnswer1);
		mSecurityQuestionList.get(1).setUserAnswer(userAnswer2);
		mSecurityQuestionList.get(2).setUserAnswer(userAnswer3);

		validateSecurityQuestion();
	}

	/**
	 * Returns true only when every answer has at least one non-whitespace character.
	 */
	private boolean validate() {
		boolean isValid = true;
		int length1 = mSecurityAnswer1.getTextField().getText().toString()
				.trim().length();
		int length2 = mSecurityAnswer2.getTextField().getText().toString()
				.trim().length();
		int length3 = mSecurityAnswer3.getTextField().getText().toString()
				.trim().length();
		isValid = (length1 > 0) && (length2 > 0) && (length3 > 0);
		return isValid;
	}

	/**
	 * Called with false while validation is pending, and with true by both validation callbacks
	 * once the activity check passes.
	 */
	private void enableFormFields(boolean enable) {
		mSecurityAnswer1.setEnabled(enable);
		mSecurityAnswer2.setEnabled(enable);
		mSecurityAnswer3.setEnabled(enable);
		mView.findViewById(R.id.continue_btn).setEnabled(enable);
	}

	private void setProgressBarVisibility(int visibility) {
		if (mActivity != null && mActivity.isActive()) {
			mView.findViewById(R.id.profile_claim_wait)
					.setVisibility(visibility);
		}
	}

	private void validateSecurityQuestion() {
		// Disabling the fields and Continue blocks a second tap from sending a duplicate
		// validation request.
		enableFormFields(false);
		NetReqValidateSecurityQuestions validateRequest = new NetReqValidateSecurityQuestions(
				mUsername, mPasswordResetId, mSecurityQuestionList);
		validateRequest
				.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest req, Object response) {
						if (mActivity == null || !mActivity.isActive()) {
							return;
						}
						enableFormFields(true);
						String attemptsMsg = null, title = null;
						STSecurityQuestionByEmail securityQuestionByEmail = (STSecurityQuestionByEmail) response;
						// The response is cast and used without a null check.
						if (securityQuestionByEmail.isSuccess()) {
							mFormFields.putString("passwordResetId",
									mPasswordResetId);
							mFormFields.putString("token",
									securityQuestionByEmail.getToken());
							// The two branches differ only in the status value, 5 when isAHUser
							// and 0 otherwise. Both send mFormFields, which now holds
							// passwordResetId and token.
							if (securityQuestionByEmail.isAHUser()) {
								if (getActivity() != null) {
									((STBaseFragmentActivity) getActivity())
											.getFragmentBus().send(
													new STBusCreatePwdStatusUpdate(
															5,
															mFormFields));
								}
							} else {
								if (getActivity() != null) {
									((STBaseFragmentActivity) getActivity())
											.getFragmentBus().send(
													new STBusCreatePwdStatusUpdate(
															0,
															mFormFields));
								}
							}
						} else {
							// With 2 attempts remaining, the count is formatted into the plural
							// string. With exactly 1, that text is replaced by the single-attempt
							// string. With 0 or fewer, the final failure dialog is shown instead.
							if (securityQuestionByEmail.getAttemptsRemaining() > 0) {
								attemptsMsg = String
										.format(mActivity
												.getString(R.string.security_answer_you_have_more_attempts_txt),
												securityQuestionByEmail
														.getAttemptsRemaining());
								if (securityQuestionByEmail
										.getAttemptsRemaining() == 1) {
									attemptsMsg = mActivity
											.getString(R.string.security_answer_you_have_one_more_attempts_txt);
								}
								title = mActivity
										.getString(R.string.security_answer_incorrect_answers_title);
								showAlertMessage(false, title, attemptsMsg);
							} else {
								title = mActivity
										.getString(R.string.password_reset_fail_title);
								attemptsMsg = mActivity
										.getString(R.string.password_reset_fail_txt);
								showAlertMessage(true, title, attemptsMsg);
							}
						}
					}

					@Override
					public boolean onError(NetworkRequest req, STError error) {
						if (mActivity == null || !mActivity.isActive()) {
							return false;
						}
						enableFormFields(true);
						// Reaching the maximum attempts shows the same failure dialog as zero
						// attempts remaining. Every other error code goes to handleError, and its
						// result is returned.
						if (error.getCode() != ErrorCode.App.MAX_SECURITY_QUESTION_ATTEMPT_REACHED) {
							return handleError(error, req);
						} else {
							String title = mActivity
									.getString(R.string.password_reset_fail_title);
							String attemptsMsg = mActivity
									.getString(R.string.password_reset_fail_txt);
							showAlertMessage(true, title, attemptsMsg);
						}

						return false;
					}
				});
		validateRequest.send();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	/**
	 * The failure variant has no title and a Close button that sends launchLoginActivity, and its
	 * positive listener dials support. The retry variant has a title and a try-again negative
	 * button with no listener set here, so it only dismisses if the dialog does that itself.
	 */
	private void showAlertMessage(final boolean isPasswordResetFail,
			String title, String message) {
		STAlertDialog dialog;
		if (isPasswordResetFail) {
			dialog = new STAlertDialog.Builder(mActivity)
					.addNegativeButton(R.string.close).addText(message)
					.create();
			dialog.setNegativeButtonListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/**
					 * Code tracking
					 */
					STAppControl
							.getInstance()
							.getSTCLTracker()
							.trackSelectedControl(
									CLView.STMPasswordResetFailurePopupView,
									CLControl.CloseButton);

					if (getFragmentBus() != null) {
						getFragmentBus().send(
								new STBusNotify("launchLoginActivity"));
					}
				}
			});
		} else {
			dialog = new STAlertDialog.Builder(mActivity)
					.addNegativeButton(R.string.resend_try_again)
					.addTitle(title).addText(message).create();
		}

		// Set on both variants, but it acts only when isPasswordResetFail is true.
		dialog.setPositiveButtonListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPasswordResetFail) {
					/**
					 * Code tracking
					 */
					STAppControl
							.getInstance()
							.getSTCLTracker()
							.trackSelectedControl(
									CLView.STMPasswordResetFailurePopupView,
									CLControl.PhoneLink);

					STMUtil.dialSupport(mActivity);
				}
			}
		});
		// Both variants share one tag in the activity's fragment manager.
		dialog.show(mActivity.getSupportFragmentManager(),
				VALIDATE_SECURITY_QUES_TAG);
	}

	private void showConnectionError() {
		// Unlike the other callbacks, this tests isFinishing rather than isActive.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		STAlertDialog errorDialog = new STAlertDialog.Builder(mActivity)
				.addPositiveButton(R.string.ok).addText(R.string.connection_error)
				.create();
		errorDialog.setPositiveButtonListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getFragmentBus() != null) {
					getFragmentBus().send(
							new STBusNotify("launchLoginActivity"));
				}
			}
		});
		errorDialog.show(mActivity.getSupportFragmentManager(),
				"DeviceIdNetworkError");
	}

	/**
	 * Tracking view id for this screen, the same one used for the Continue button tracking.
	 */
	@Override
	public CLView getCLViewID() {
		return CLView.STMSecurityQuestionsView;
	}

}
