/*
 * Collects an email address during a password-creation flow and passes the form data on. The
 * arguments bundle supplies the password under "xtraPassword" and is reused as mFormFields. If the
 * current user already has an email, the field is prefilled and locked, and Continue forwards at
 * once. Otherwise Continue sends the password and typed email with NetReqProvideEmail and forwards
 * only on success. Forwarding puts the email under "xtraEmail" and sends
 * STBusCreatePwdStatusUpdate with status 2 and the bundle over the host's fragment bus.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.util.Strings;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqProvideEmail;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.STMultiClickableTextView;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.List;

public class ProvideEmailFragment extends STBaseFragment {
	
	private STBaseFragmentActivity mActivity = null;
	
	private View mViewMain = null;
	STFormEditField mEmailEdit;
	private String mPassword = null;

	private Bundle mFormFields = null;
	
	/**
	 * Callers pass the form bundle here. It becomes the arguments that setupFormFields reads the
	 * password from and that Continue later adds the email to.
	 */
	public static ProvideEmailFragment newInstance(Bundle fields) {
		ProvideEmailFragment newFragment = new ProvideEmailFragment();
		newFragment.setArguments(fields);
		return newFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity)activity;
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		mViewMain = inflater.inflate(R.layout.frag_provide_email, container, false);
		setupFormFields();
		
		return mViewMain;
	}
	
	private void setupFormFields() {
		mEmailEdit = (STFormEditField)mViewMain.findViewById(R.id.new_email_edittext);
		// Without arguments, mPassword and mFormFields stay null; Continue relies on mFormFields
		// having been set here.
		if(getArguments()!=null) {
			mFormFields = getArguments();
			mPassword = mFormFields.getString("xtraPassword");
		}
		
		// A registered email is shown read-only, and the title switches to the plain email-address
		// label.
		if(isEmailAlreadyRegister()) {
			mEmailEdit.setText(STUser.getCurrentUser().getemail());
			mEmailEdit.setEnabled(false);
			TextView title = (TextView) mViewMain.findViewById(R.id.title);
			title.setText(R.string.pwd_email_address);
		}
		STMultiClickableTextView text = (STMultiClickableTextView) mViewMain.findViewById(R.id.reset_reg_need_help);
		// The help text is optional in the layout. When it is present, "Client Support Center."
		// opens email support and is tracked as PhoneLink on the email confirmation view.
		if (text != null) {
			List<STMultiClickableTextView.ClickableText> words = new ArrayList<STMultiClickableTextView.ClickableText>();
        
	        STMultiClickableTextView.CustomClickableSpan email = new STMultiClickableTextView.CustomClickableSpan() {
	            @Override
	            public void onClick(View view) {
	                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMEmailConfirmationView, CLControl.PhoneLink);
	                STMUtil.openEmailSupport(true, getActivity());
	            }
	        };
	
	        words.add(new STMultiClickableTextView.ClickableText("Client Support Center.", email));
	        // The trailing period is added as a clickable word whose span does nothing.
	        words.add(new STMultiClickableTextView.ClickableText(".", new STMultiClickableTextView.CustomClickableSpan() {
	            @Override
	            public void onClick(View view) {
	                // no action
	            }
	        }));
	        text.setTextWithClickableWords(words);
		}
		TextView continueBtn = (TextView) mViewMain.findViewById(R.id.continue_btn);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// If already registered, no request is sent and the existing email is forwarded as
				// is.
				if(isEmailAlreadyRegister()) {
					mFormFields.putString("xtraEmail", mEmailEdit.getText());
					((STBaseFragmentActivity)getActivity()).getFragmentBus().send(new STBusCreatePwdStatusUpdate(2, mFormFields));
					
					
				} else {	
				
					showProgress(true);
					
					NetReqProvideEmail request = new NetReqProvideEmail(mPassword, mEmailEdit.getText());
					request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
						
						@Override
						public void onSuccess(NetworkRequest request, Object object) {
							showProgress(false);
							// Forwards only when the response carries an object and the fragment
							// is still attached to an activity.
							if (object != null && getActivity() != null) {
								mFormFields.putString("xtraEmail", mEmailEdit.getText());
								((STBaseFragmentActivity)getActivity()).getFragmentBus().send(new STBusCreatePwdStatusUpdate(2, mFormFields));
							}
						}
						
						@Override
						public boolean onError(NetworkRequest request, STError error) {
							showProgress(false);
							// The error goes to the base class handleError, and its result is
							// returned to the request.
							return handleError(error, request);
						}
					});
					
					request.send();
				}
			}
		});
		
	}
	
	/**
	 * While a request runs, the wait indicator shows and both the Continue button and the email
	 * field are disabled; hiding it enables them again.
	 */
	private void showProgress(boolean show) {
		
		View view = mViewMain.findViewById(R.id.ln_wait);
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		
		mViewMain.findViewById(R.id.continue_btn).setEnabled(!show);
		mViewMain.findViewById(R.id.new_email_edittext).setEnabled(!show);
	}
	
	/**
	 * True when the current user's email is neither null nor empty; assumes a current user exists.
	 */
	private boolean isEmailAlreadyRegister() {
		
		String email = STUser.getCurrentUser().getemail();
		return(!Strings.isNullOrEmpty(email));
	}
}
