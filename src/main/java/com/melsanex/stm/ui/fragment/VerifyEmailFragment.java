package com.melsanex.stm.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqRequestEmailVerification;
import com.melsanex.stm.io.net.regpro.NetReqValidateEmailVerificationCode;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMToast;
import com.melsanex.stm.util.STMUtil;

public class VerifyEmailFragment extends STBaseFragment {
	private static final String LOG_TAG = "VerifyEmailFragment";

	// IDs for our popups
	private static final String MAX_TRIES_TAG = "VerifyEmailFragment.maxTries";
	private static final String CHANGE_EMAIL_TAG = "VerifyEmailFragment.ChangeEmailTag";
	private static final String EXPIRED_TAG = "VerifyEmailFragment.expired";
	private static final String EMAIL_IN_USE_TAG = "VerifyEmailFragment.emailInUse";

	/** Color for our hyperlinks */
	private static final int HYPERLINK_COLOR = 0xFF66B4CC;

	/** Possible status of a validation attempt */
	private static final int VALIDATION_NOT_STARTED = 0, VALIDATION_FAILED = 1, VALIDATION_PASSED = 2;

	/** Current validation attempt status */
	private int _validationState = VALIDATION_NOT_STARTED;

	// Views
	private View _view;

	/** Number display showing the entered code */
	private TextView _numDisplay;

	/** Custom PIN pad for user input */
	private STPinPad _pad;

	// Instance variables for storing and managing valuable deets
	private String _email;
	private boolean _shouldRequestCode;
	private boolean _isInApp;

	/** Creates a new instance with the given arguments */
	public static VerifyEmailFragment newInstance(String email, boolean shouldRequestCode, boolean isInApp) {

		VerifyEmailFragment fragment = new VerifyEmailFragment();
		Bundle args = new Bundle();

		args.putString("email", email);
		args.putBoolean("shouldRequestCode", shouldRequestCode);
		args.putBoolean("isInApp", isInApp);

		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		_view = inflater.inflate(R.layout.frag_verify_email, container, false);

		// These keys must match the ones written by newInstance. A missing argument reads as null
		// or false.
		_email = getArguments().getString("email");

		_shouldRequestCode = getArguments().getBoolean("shouldRequestCode");

		_isInApp = getArguments().getBoolean("isInApp");

		STAppControl.getInstance().getSTCLTracker()
				.trackViewAppeared(CLConstants.CLView.STMEmailVerificationView, _email, "email");

		setupUI();

		// When this is false, the fragment assumes a code was already sent and waits for input.
		if (_shouldRequestCode) {
			requestCode();
		}

		return _view;
	}

	/** Fire off the request to get a new pin code */
	private void requestCode() {

		// Very important not to make any requests if we do not have user
		// credentials!
		if (STUser.getCurrentUser() != null) {

			showProgress(true, true);

			final NetReqRequestEmailVerification request = new NetReqRequestEmailVerification(_email,
					!STUser.getCurrentUser().isInitialized());
			request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(final NetworkRequest req, final Object data) {
					// hide the progress wheel and show message that the email
					// has been sent
					showProgress(false, false);
					STMToast.makeText(STAppControl.getInstance().getContext(), R.string.email_sent,
							1, 0).show();
				}

				@Override
				public boolean onError(final NetworkRequest req, final STError error) {
					boolean keepError = true;
					// Code 9 opens the email-in-use alert, whose dismissal sends the cancel event.
					// Every other error sends the cancel event immediately.
					if (error.getCode() == ErrorCode.App.EMAIL_ALREADY_REGISTERED) {
						showEmailInUseAlert(_email);
						keepError = true;
					} else {
						keepError = handleError(error, req);
						// The error is being displayed, send a bus event to
						// dismiss the popup
						sendBusEvent(new STBusNotify("VerifyEmailFragment.Cancel"));
					}
					return keepError;
				}

			});
			request.send();
		}
	}

	/** Update the view to properly reflect "in progress" states */
	private void showProgress(final boolean show, final boolean isRequestInProgress) {
		// choose main pane visibility
		_view.findViewById(R.id.wait).setVisibility(show ? View.VISIBLE : View.GONE);
		// The wait overlay and the pad are toggled together, so the pad never accepts input while
		// the overlay is shown. isRequestInProgress additionally hides the main pane and pad, as
		// when requesting a code. Validation leaves them visible behind the overlay.
		_pad.setEnabled(!show);
		_view.findViewById(R.id.main).setVisibility(isRequestInProgress ? View.GONE : View.VISIBLE);
		_view.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(isRequestInProgress ? View.GONE : View.VISIBLE);
	}

	/** Finalize our controls and structure */
	private void setupUI() {

		// Setup hyperlinks
		setupLinks();

		// Block touches on the progress overlay.
		// No interactions until we are ready!
		_view.findViewById(R.id.wait).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Consuming every touch keeps taps from reaching the controls beneath the overlay.
				return true;
			}
		});

		_numDisplay = (TextView) _view.findViewById(R.id.pin_display);

		_numDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				_view.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
			}
		});

		_numDisplay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				_view.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);

				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return false;
			}
		});

		_pad = (STPinPad) _view.findViewById(R.id.frag_pin_pinpad);

		// The pad limit must stay at 4, matching the length check below and the fixed width in
		// renderPin.
		_pad.setMaxDigits(4);

		_pad.setOnPinChangeListener(new STPinPad.OnPinChangeListener() {
			@Override
			public void onPinChange() {

				// Reaching four digits disables the pad before validating, so no further digits
				// can be added while the request runs. renderPin runs afterwards, sees the
				// disabled pad and draws the whole code in hint style.
				if (_pad.getPin().length() == 4) {
					_pad.setEnabled(false);
					validatePin();
				}

				renderPin();
			}
		});

		// render whatever's in our PIN pad
		renderPin();
	}

	/** Grab our UI elements and enable links for resend/change */
	private void setupLinks() {
		final TextView linkDisplay = (TextView) _view.findViewById(R.id.help_links);
		String baseText = linkDisplay.getText().toString();
		final SpannableString linkText = new SpannableString(baseText);

		// resend email link
		ClickableSpan resend = new ClickableSpan() {
			@Override
			public void onClick(final View view) {
				STAppControl.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMEmailVerificationView,
								CLConstants.CLControl.ResendButton, _email, "email");
				requestCode();
			}

			@Override
			public void updateDrawState(final TextPaint ds) {
				ds.setColor(HYPERLINK_COLOR);
				ds.setUnderlineText(false);
			}
		};

		// The layout text must contain "Resend" exactly; 6 is its length. If the word is missing,
		// indexOf gives -1 and setSpan throws.
		linkText.setSpan(resend, baseText.indexOf("Resend"), baseText.indexOf("Resend") + 6,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// change email link
		ClickableSpan changeEmail = new ClickableSpan() {
			@Override
			public void onClick(final View view) {
				STAppControl.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMEmailVerificationView,
								CLConstants.CLControl.ChangeButton, _email, "email");
				changeEmail();
			}

			@Override
			public void updateDrawState(final TextPaint ds) {
				ds.setColor(HYPERLINK_COLOR);
				ds.setUnderlineText(false);
			}

		};

		// 12 is the length of "Change Email", which must appear verbatim in the layout text for
		// the same reason.
		linkText.setSpan(changeEmail, baseText.indexOf("Change Email"), baseText.indexOf("Change Email") + 12,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		linkDisplay.setText(linkText);
		linkDisplay.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** Try to validate a PIN that was entered */
	private void validatePin() {
		// Very important not to make any requests without our proper user
		// credentials!
		if (STUser.getCurrentUser() != null) {
			showProgress(true, false);

			// In-app, background polling and the request queue are paused during validation. Both
			// callbacks below undo this. The request itself goes out with forceSend while the
			// queue is halted.
			if (_isInApp) {
				STAppControl.getInstance().getLongPollManager().stopLooping();
				NetworkRequest.haltQueue();
			}

			final NetReqValidateEmailVerificationCode request = new NetReqValidateEmailVerificationCode(_pad.getPin(),
					!STUser.getCurrentUser().isInitialized());
			request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(final NetworkRequest req, final Object data) {
					// The state is set before showProgress and renderPin so the rendered display
					// reflects the passed result.
					_validationState = VALIDATION_PASSED;
					showProgress(false, false);
					STMToast.makeText(STAppControl.getInstance().getContext(), R.string.email_verified,
							1, 0).show();
					renderPin();
					// The token and email from the response replace those stored on the current
					// user only after a successful validation. Changing the address in the dialog
					// alone does not change the stored user.
					updateEmailAndToken((NetReqValidateEmailVerificationCode.Response) data);

					_pad.setEnabled(false);

					// notify listeners that the email has been updated
					sendBusEvent(new STBusNotify("emailUpdated"));

					if (_isInApp) {
						NetworkRequest.resumeQueue();
						STAppControl.getInstance().getLongPollManager().startLooping();
					}
				}

				@Override
				public boolean onError(final NetworkRequest req, final STError error) {

					int code = error.getCode();
					final boolean keepError;

					_validationState = VALIDATION_FAILED;

					// Every response path restores the queue and long polling that were stopped
					// when _isInApp was set; this keeps them from staying halted after a failure.
					if (_isInApp) {
						NetworkRequest.resumeQueue();
						STAppControl.getInstance().getLongPollManager().startLooping();
					}

					// This re-enables the pad before renderPin, which lets renderPin take the
					// enabled branch and show the mismatch text for VALIDATION_FAILED.
					showProgress(false, false);

					if (code == ErrorCode.App.EMAIL_VERIFICATION_CODE_EXPIRED) {
						showExpiredAlert();
						keepError = true;
					} else if (code == ErrorCode.App.EMAIL_VERIFICATION_MAX_ATTEMPTS) {
						showMaxTriesAlert();
						keepError = true;
					} else if (code == ErrorCode.App.EMAIL_VERIFICATION_INVALID_CODE_FORMAT
							|| code == ErrorCode.App.EMAIL_VERIFICATION_INVALID_CODE) {
						EPOCLogger.e("Invalid verification code: " + code);
						keepError = true;
					} else if (code == ErrorCode.App.EMAIL_ID_ALREADY_REGISTERED) {
						// This alert shows the address the code was requested for, _email.
						showEmailInUseAlert(_email);
						keepError = true;
					} else {

						keepError = handleError(error, req);
					}

					renderPin();
					// After 2000 ms the pin is cleared and the state returns to
					// VALIDATION_NOT_STARTED, so the error display lasts only that long.
					proceedWithDelay();
					return keepError;
				}

			});
			request.forceSend();
		}
	}

	/** Save out updated user info */
	private void updateEmailAndToken(final NetReqValidateEmailVerificationCode.Response data) {
		STUser.getCurrentUser().setUserToken(data.token);
		STUser.getCurrentUser().setUserEmail(data.email);
	}

	/**
	 * Tell the user that the email address is already in use
	 */
	private void showEmailInUseAlert(final String email) {
		EPOCLogger.e(LOG_TAG, "Email already in Use");

		final STAlertDialog alert = new STAlertDialog.Builder(activity()).addNegativeButton(R.string.cancel)
				.addPositiveButton(R.string.ok)
				.addText(getResources().getString(R.string.email_verif_email_in_use_text, email))
				.addTitle(R.string.email_verif_email_in_use_title).create();

		alert.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				alert.dismiss();
			}
		});

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				sendBusEvent(new STBusNotify("VerifyEmailFragment.Cancel"));
			}
		});

		alert.show(getFragmentManager(), EMAIL_IN_USE_TAG);

	}

	/** Reset the screen after a short delay */
	private void proceedWithDelay() {
		// A no-argument Handler posts to the looper of the thread that creates it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				resetScreen();
			}
		}, 2000);
	}

	/** Prompt user that they've tried too many times and may want to request a new code */
	private void showMaxTriesAlert() {
		// Unlike the expired prompt, this dialog is shown only while the fragment is active.
		if (isActive()) {
			final STAlertDialog dialog = new STAlertDialog.Builder(activity()).addNegativeButton(R.string.cancel)
					.addPositiveButton(R.string.send_new).addText(R.string.email_verif_max_tries_text)
					.addTitle(R.string.email_verif_max_tries_title).create();

			dialog.setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A new code is requested and the entered pin is cleared, so the user starts
					// over with an empty pad.
					requestCode();
					resetScreen();
				}
			});

			dialog.setNegativeButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					sendBusEvent(new STBusNotify("VerifyEmailFragment.Cancel"));
				}
			});

			dialog.show(getFragmentManager(), MAX_TRIES_TAG);
		}
	}

	/**
	 * Prompt user that their previous PIN has expired and request a new one
	 */
	private void showExpiredAlert() {
		final STAlertDialog dialog = new STAlertDialog.Builder(activity()).addNegativeButton(R.string.cancel)
				.addPositiveButton(R.string.send_new).addText(R.string.email_verif_expired_text)
				.addTitle(R.string.email_verif_expired_title).create();

		dialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				requestCode();
				resetScreen();
			}
		});

		dialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				sendBusEvent(new STBusNotify("VerifyEmailFragment.Cancel"));
			}
		});

		dialog.show(getFragmentManager(), EXPIRED_TAG);
	}

	/** Clear any validation messages and reset state for next time */
	private void resetScreen() {
		_pad.resetPin();
		_validationState = VALIDATION_NOT_STARTED;
		renderPin();
	}

	/**
	 * Update number display ABOVE THE PAD to show what we think the user wants
	 */
	private void renderPin() {

		// Skip if we're not in a good state
		if (!isActive()) {
			return;
		}

		// Pad the entered code with position numbers to keep the allowed width
		String pin = _pad.getPin();
		String padded = "";
		int max = 4;
		for (int i = 0; i < max; i++) {
			if (i < pin.length()) {
				padded += pin.substring(i, i + 1) + (i < max - 1 ? " " : "");
			} else {
				padded += String.valueOf(i + 1) + (i < max - 1 ? " " : "");
			}
		}
		TextView pinDescrView = ((TextView) _view.findViewById(R.id.frag_pin_descr));
		SpannableStringBuilder numb = new SpannableStringBuilder(padded);

		if (_pad.isEnabled()) {
			// The address is shown lowercased, and _email must be non-null here.
			pinDescrView.setText("Enter the code sent to you at\n" + _email.toLowerCase());

			if (_validationState == VALIDATION_NOT_STARTED) {

				// Highlight the entered digits, render the remaining
				// placeholders as hints
				numb.setSpan(
						new TextAppearanceSpan(activity(), R.style.email_pin_display),
						0,
						pin.length()
								* 2
								- (pin.length() == 4 ? 1
										: 0), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				if (pin.length() < 4) {
					numb.setSpan(new TextAppearanceSpan(activity(), R.style.email_pin_display_hint),
							pin.length() * 2, padded.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			} else if (_validationState == VALIDATION_PASSED) {
				// Do nothing for now
			} else {
				// Display error
				final SpannableStringBuilder error = new SpannableStringBuilder("That code doesn't match.\nPlease try again.");
				error.setSpan(new TextAppearanceSpan(activity(), R.style.email_pin_description_error), 0,
						error.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				pinDescrView.setText(error);
				numb.setSpan(new TextAppearanceSpan(activity(), R.style.email_pin_display_error), 0, numb.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else {
			numb.setSpan(new TextAppearanceSpan(activity(), R.style.email_pin_display_hint), 0, numb.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		_numDisplay.setText(numb);
	}

	/** Prompt the user to enter a brand new email address */
	private void changeEmail() {

		// Prepare a popup with an editable address field
		final STAlertDialog dialog = new STAlertDialog.Builder(activity()).addPositiveButton(
				R.string.change_email_popup_change_button).enablePositiveButton(false)
				.addNegativeButton(R.string.cancel).create();

		STAppControl.getInstance().getSTCLTracker()
				.trackViewAppeared(CLConstants.CLView.STMChangeEmailPopupView);

		View view = View.inflate(activity(), R.layout.dlg_change_email_view, null);

		final EditText email = (EditText) view.findViewById(R.id.email);

		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				String emailStr = s.toString();
				// The change button stays disabled until the field holds text that
				// STMUtil.isValidEmail accepts.
				dialog.getPositiveButton().setEnabled(STMUtil.isValidEmail(emailStr));
			}
		});

		dialog.setCustomView(view);
		dialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// _email is replaced before renderPin and requestCode, so the description shows
				// the new address and the new code is requested for it.
				_email = email.getText().toString();
				STAppControl.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMChangeEmailPopupView,
								CLConstants.CLControl.ChangeButton, _email, "Updatedemail");

				renderPin(); // Render the new email in the explanation
				requestCode(); // Request a new code for the changed email address
			}
		});

		dialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				STAppControl.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMChangeEmailPopupView,
								CLConstants.CLControl.CancelButton, _email, "email");
			}
		});

		dialog.show(activity().getSupportFragmentManager(), CHANGE_EMAIL_TAG);
	}

	/** Initiate a phone call to customer support */
	private void openCallSupport() {
		EPOCLogger.d(LOG_TAG, "Dialing Support");

		Context ctxt = getActivity().getApplicationContext();

		try {

			Intent intent = new Intent(Intent.ACTION_DIAL);
			String phoneNumber = "tel:" + ctxt.getResources().getString(com.melsanex.stm.R.string.support_phone_number);

			EPOCLogger.d(LOG_TAG, "Phone number is: " + phoneNumber);

			intent.setData(Uri.parse(phoneNumber));
			startActivity(intent);

		} catch (Exception e) {

			EPOCLogger.d(LOG_TAG, "This device doesn't support phone calls" + e.toString());

			Toast toast = Toast.makeText(ctxt, "This device doesn't support phone calls", Toast.LENGTH_LONG);
			toast.show();

		}

	}

}
