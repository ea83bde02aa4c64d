/*
 * Lets the user type a six-digit security code on a pin pad during a password reset, sends it to
 * the server with the username and reset id taken from the fragment arguments, and reacts to the
 * answer. onAttach stores the host activity and registers a back-press receiver, and onCreateView
 * then reads the arguments and wires the views through setupFields. The continue button runs
 * validateSecurityCode, which disables input and sends the request. A valid code is forwarded over
 * the fragment bus, while rejections and known error codes go through showAlert. Back presses
 * first hide the pin pad and are only passed on over the bus when it is already hidden.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqValidateSecurityCode;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.STMultiClickableTextView;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.List;

public class ValidateSecurityCodeFragment extends STBaseFragment {

	/**
	 * Fragment-manager tag under which every alert dialog from this screen is shown.
	 */
	private static final String VALIDATE_SECURITY_CODE_TAG = "ValidateSecurityCodeFragment.ValidateSecurityCodeTag";
	
	private String mUsername;
	/**
	 * Starts as an empty Bundle so validateSecurityCode can read from it even when no arguments
	 * were given; a missing key then yields null.
	 */
	private Bundle mFormFields = new Bundle();
	/**
	 * Assigned in onAttach by a cast, so the host activity must be an STBaseFragmentActivity or
	 * attaching throws.
	 */
	private STBaseFragmentActivity mActivity;
	private STFormEditField  mSecurityCodeDisplay;
	private STPinPad pad;
	
	private View mView;
	
	public static ValidateSecurityCodeFragment newInstance(Bundle bundle) {

		ValidateSecurityCodeFragment frag = new ValidateSecurityCodeFragment();
		// With a null bundle no arguments are set, so onCreateView keeps the empty mFormFields and
		// mUsername stays null.
		if (bundle != null) {
			frag.setArguments(bundle);
		}
		return frag;
	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.frag_validate_security_code, container,false);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The arguments bundle itself becomes the form fields and is forwarded unchanged in
			// STBusCreatePwdStatusUpdate once the code is valid.
			mFormFields = bundle;
			mUsername = mFormFields.getString("username");
		}
		
		// Needs mView inflated above and mActivity from onAttach, which Android runs before
		// onCreateView, for getString and the support dialer.
		setupFields();
		
		return this.mView;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity) activity;
		setupBus();
	}
	private void setupFields() {
		
		mSecurityCodeDisplay = (STFormEditField) mView.findViewById(R.id.security_code);		
		mSecurityCodeDisplay.setDigit("XXXXXX");
		
		mSecurityCodeDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
				
			}
		});
		
		// Any touch reveals the pin pad; returning false leaves the field's own touch handling in
		// place, and ACTION_UP also fires the click listener.
		mSecurityCodeDisplay.setOnTouchListener(new View.OnTouchListener() {
 
			public boolean onTouch(View v, MotionEvent m) {
				mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
				if (m.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return false;
			}
		});
		// Opens the pin pad as soon as the screen is built.
		mSecurityCodeDisplay.performClick();
		
		mView.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSecurityCodeView, CLConstants.CLControl.ContinueButton);
				
				validateSecurityCode();
			}
		}); 
		
		pad = (STPinPad) mView.findViewById(R.id.frag_mobile_pinpad);
		pad.setMaxDigits(6);
		pad.setOnPinChangeListener(new STPinPad.OnPinChangeListener() {
			public void onPinChange() {
				mSecurityCodeDisplay.setText(pad.getPin());
				// Continue is enabled only at six digits, the maximum set above: with 5 digits, 5
				// > 5 is false and the button stays disabled.
				boolean enable = pad.getPin().trim().length() > 5 ? true	: false;
				mView.findViewById(R.id.continue_btn).setEnabled(enable);
			}
		}); 
		
		
		String maskedUserName = null;

		//If it is an email, mask the local part after its first character
		if(STMUtil.isValidEmail(mUsername)){

			String[] strUserName = mUsername.split("@");
			maskedUserName = strUserName[0].substring(0, 1) + "***@" + strUserName[1];

		}
		else
			maskedUserName = mUsername;
		
		String str = String.format(mActivity.getString(R.string.security_code_sent_to_email), maskedUserName);
		((TextView) mView.findViewById(R.id.security_code_sub_title))
				.setText(str);
		
		// The help text is optional in the layout; without it no clickable links are set up.
		STMultiClickableTextView tv = (STMultiClickableTextView) mView.findViewById(R.id.reg_need_help);
        if (tv != null) {
	        List<STMultiClickableTextView.ClickableText> clickableTexts = new ArrayList<STMultiClickableTextView.ClickableText>();
	        
	        STMultiClickableTextView.CustomClickableSpan forgotLinkSpan = new STMultiClickableTextView.CustomClickableSpan() {
				
				public void onClick(View widget) {
					
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSecurityCodeView, CLConstants.CLControl.PhoneLink);
					
					STMUtil.dialSupport(mActivity);
				}
			};
	        // The matching words in the help text dial client support when tapped, after the tap
	        // is tracked.
	        clickableTexts.add(new STMultiClickableTextView.ClickableText("Client Support Center.", forgotLinkSpan));
	        
	        // The trailing "." gets a span with an empty handler, so tapping it does nothing.
	        STMultiClickableTextView.CustomClickableSpan blankForgotLinkSpan = new STMultiClickableTextView.CustomClickableSpan() {
	        	public void onClick(View widget) {}
		     };
	        clickableTexts.add(new STMultiClickableTextView.ClickableText(".", blankForgotLinkSpan));
	        
	        tv.setTextWithClickableWords(clickableTexts);
        }
        
	}
	
	/**
	 * Toggles both the code field and the continue button; passing true enables the button
	 * regardless of how many digits are entered.
	 */
	private void setEnabled(boolean enabled) {
		mSecurityCodeDisplay.setEnabled(enabled);
		mView.findViewById(R.id.continue_btn).setEnabled(enabled);

	}

	public void onDetach() {
		super.onDetach();
	}
	private void validateSecurityCode() {

		// Taken from the arguments; null if the caller did not supply it.
		String resetPasswordId = mFormFields.getString("passwordResetId");
		String securityCode =  pad.getPin();
		
		// Input stays disabled while the request is in flight. An invalid code or onError turns it back on.
		setEnabled(false);
		
		NetworkRequest netReq = new NetReqValidateSecurityCode(securityCode, mUsername, resetPasswordId);
		
		netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
		
			
			public void onSuccess(NetworkRequest request, Object o) {
				// Responses that arrive after the activity is gone or inactive are ignored,
				// leaving input disabled.
				if (mActivity != null && mActivity.isActive()) {
					
					// The request result is expected to be a Boolean; a null would throw when
					// unboxed in the if below.
					Boolean isSecurityCodeValid = (Boolean) o;
					
					// Status 0 with the original form fields is sent over the host activity's
					// fragment bus to move the flow on.
					if (isSecurityCodeValid) {
						
						((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusCreatePwdStatusUpdate(0, mFormFields));
					} else {
						setEnabled(true);
						showAlert(R.string.incorrect_security_code_dialog_title, R.string.incorrect_security_code_dialog_txt, false);
					}

				}
                
			}

			
			public boolean onError(NetworkRequest request, STError error) {

				int errorCode = error.getCode();
				// Stays false for the three handled codes and when the activity is inactive; other
				// codes return whatever handleError decides.
				boolean retVal = false;
				if (mActivity != null && mActivity.isActive()) {
					setEnabled(true);
					
					// A wrong code lets the user retry, while a timed-out reset or an expired code
					// sends them back to login.
					switch (errorCode) {
					case ErrorCode.App.INCORRECT_SECURITY_CODE_ERROR:
						showAlert(R.string.incorrect_security_code_dialog_title, R.string.incorrect_security_code_dialog_txt, false);
						break;
					case ErrorCode.App.PASSWORD_RESET_ATTEMPT_HAS_TIME_OUT_ERROR:
						showAlert(R.string.password_reset_attempt_time_out_title, R.string.password_reset_attempt_time_out_txt, true);
						break;
					case ErrorCode.App.SECURITY_CODE_EXPIRED_ERROR:
						showAlert(R.string.security_code_expired_dialog_title, R.string.security_code_expired_dialog_txt, true);
						break;
					default:
						retVal = handleError(error, request);
					}
					
				}
				return retVal;
			}	
		});
		
		netReq.send();
	}

	/**
	 * The dialog's click is tracked; it then either asks the bus to launch the login activity or
	 * clears the pin so a new code can be typed.
	 */
	private void showAlert(int titleStringId, int textStringId, final boolean showLogin) {
		STAlertDialog dialog = new STAlertDialog.Builder(mActivity).addNegativeButton(R.string.okButton).addTitle(titleStringId).addText(textStringId).create();
		dialog.setPositiveButtonListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordSecurityCodeExpiredPopupView, CLConstants.CLControl.OkButton);
				
                // Clicks that land after the activity is no longer active do nothing beyond
                // tracking.
                if(mActivity != null && mActivity.isActive()) {
					if (showLogin) {
						if (getFragmentBus() != null) {
							getFragmentBus().send(new STBusNotify("launchLoginActivity"));
						} 
					} else {
						pad.resetPin();
					}
				}
			}
		});
		dialog.show(mActivity.getSupportFragmentManager(), VALIDATE_SECURITY_CODE_TAG);
	}
	
	/**
	 * Called from onAttach; the receiver returns null in both branches.
	 */
	private void setupBus() {

		registerBusReceiver(new STBusBackPressed(), new STBusReceiver() {
			@Override
			public Object onReceive(Object data) {
				
				// This local refers to the pin pad's container layout and hides the STPinPad field
				// of the same name.
				View pad = mView.findViewById(R.id.frag_mobile_pinpad_layout);
				
				// A visible pad is closed and the back press ends here; otherwise the cancel is
				// tracked and the bus is told the fragment did not handle it.
				if (pad.getVisibility() == View.VISIBLE) {
					pad.setVisibility(View.GONE);
				} else {
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSecurityCodeView, CLConstants.CLControl.CancelButton);
					if (getFragmentBus() != null) {
						getFragmentBus().send(new STBusNotify("ValidateCodeFragmentDidn'tHandleBackPress"));
					} 
				}
				return null;
			}
		});
		
	}
		/**
		 * View id under which this screen's tracked controls are reported.
		 */
		@Override
		public CLConstants.CLView getCLViewID() {
			return CLConstants.CLView.STMSecurityCodeView;
		}
}
