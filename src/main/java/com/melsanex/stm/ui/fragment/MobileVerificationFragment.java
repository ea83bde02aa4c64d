/*
 * Collects a mobile phone number through an on-screen digit pad and mirrors it into a form field.
 * It uploads the number with NetReqVerifyMobilePhone only when it differs from the number passed
 * in the activity intent. onCreateView reads the "email" and "mobileNumber" intent extras,
 * prefills the pad and wires the pad, the help and terms links and the verify button, while
 * onAttach keeps the host activity and registers the back-press receiver. A successful upload goes
 * through handleAsync to onHandleAsync, which posts STBusMobileVerifComplete with the uploaded
 * number on the activity's fragment bus. An unchanged number, or a back press with the pad hidden,
 * is reported on the bus as an unhandled back press.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusMobileVerifComplete;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqVerifyMobilePhone;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.TermsConditionsActivity;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.util.STMUtil;

public class MobileVerificationFragment extends STBaseFragment 
{

    public MobileVerificationFragment() { }
    
    /**
     * Host activity, set in onAttach and fetched again from activity() when the upload result
     * arrives; used to dial support and to send the completion event.
     */
    private STBaseFragmentActivity mActivity;
    
    public static final String TAG_SKIP_ALERT = "AddYourMobileNumber";
    public static final String TAG_VERIFY_PHONE = "VerifyPhone";
    public static final String TAG_RESPONSE = "VerifyPhoneResponse";
    /**
     * Number most recently taken from the pad for upload, and the number carried by the completion
     * event.
     */
    private String mPhone;
    private String mEmail;
    private STFormEditField mEmailField;
    private STFormEditField mPhoneDisplay;
    private STPinPad pad;

    private View mView;

    /**
     * Number from the intent at creation time; the verify button compares the pad against it to
     * decide whether an upload is needed at all.
     */
    private String mOriginalPhone;

    public static MobileVerificationFragment newInstance()
    {
        // Attaches an empty argument bundle; the email and number come from the host activity's
        // intent instead.
        MobileVerificationFragment mvf = new MobileVerificationFragment();
        Bundle args = new Bundle();        
        mvf.setArguments(args);
        return mvf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_mobile_input, container, false);
        // The spinner starts hidden; showProgress and the upload callbacks toggle it.
        mView.findViewById(R.id.mobile_wait).setVisibility(View.GONE);
        
        mPhoneDisplay = ((STFormEditField)mView.findViewById(R.id.mobile_number));
        mPhoneDisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
            }
        });

        // Returning false leaves the touch to the field's own handling, and calling performClick
        // on ACTION_UP keeps the click path consistent with the touch that opened the pad.
        mPhoneDisplay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;               
            }
        });
        
        pad = (STPinPad) mView.findViewById(R.id.frag_mobile_pinpad);
        pad.setMaxDigits(15);
        pad.setOnPinChangeListener(new STPinPad.OnPinChangeListener(){

            @Override
            public void onPinChange() {
                mPhoneDisplay.setText(pad.getPin());
                // Verify is enabled only when the trimmed entry is longer than nine characters;
                // for example 9 digits keeps it disabled and 10 enables it, which ensures
                // uploadPhoneNumber always has ten characters to cut.
                boolean isLongEnough  = ((pad.getPin().trim().length() > 9)
                		? true : false);
                        
                mView.findViewById(R.id.verify_btn).setEnabled(isLongEnough);
            }            
        });
        
        mEmailField = (STFormEditField)mView.findViewById(R.id.email_field);

        setupButtons();
        Intent i = getActivity().getIntent();
        mEmail = i.getStringExtra("email");
        mPhone = i.getStringExtra("mobileNumber");
        // Snapshot taken before the pad is prefilled, so an untouched prefilled number is not
        // uploaded again.
        mOriginalPhone = mPhone;

        mEmailField.getTextField().setText(mEmail);
        mEmailField.setEnabled(false);
        // A missing or blank number leaves the pad empty.
        if (!Strings.isNullOrBlank(mPhone)) pad.setPin(mPhone);

        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPhoneRegistrationView);

        return mView;
    }
    
    private void setupButtons() {
        final Button needHelp = (Button) mView.findViewById(R.id.reg_need_help);
        if (needHelp != null) {
        	needHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					STMUtil.dialSupport(mActivity);
				}
        	});
        }
        
        TextView tou = (TextView) mView.findViewById(R.id.mv_tou);
        tou.setText(STMUtil.getTermsString(mView.getContext()));
		tou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(mView.getContext(), TermsConditionsActivity.class);
				startActivity(i);
			}});
        
        // Stays disabled until the pin listener sees enough digits.
        mView.findViewById(R.id.verify_btn).setEnabled(false);
		mView.findViewById(R.id.verify_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            // upload the number only if it changed
				if (!pad.getPin().equals(mOriginalPhone)) {
			        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPhoneRegistrationView, CLConstants.CLControl.ContinueButton);
				    
	                // The spinner is shown and the button disabled so repeated taps cannot start a
	                // second request while one is in flight.
	                mView.findViewById(R.id.mobile_wait).setVisibility(View.VISIBLE);
	                mView.findViewById(R.id.verify_btn).setEnabled(false);
	    			uploadPhoneNumber();
				} else {
	                if (getFragmentBus() != null) {
	                    getFragmentBus().send(new STBusNotify("FragmentDidn'tHandleBackPress"));
	                }
				}
			}});
		
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
        // The back-press receiver is registered each time the fragment attaches.
        setupBus();
    }

    private void uploadPhoneNumber() {
    	EPOCLogger.e("Upload number " + toString());
        STPinPad pad = (STPinPad) mView.findViewById(R.id.frag_mobile_pinpad);
        // Only the first ten characters are uploaded; for example an entry of "123456789012" sends
        // "1234567890".
        mPhone = pad.getPin().substring(0,10);
        showProgress(true);
        new NetReqVerifyMobilePhone(mPhone).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object result) {
                mView.findViewById(R.id.mobile_wait).setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                // A null result still completes the flow with an empty bundle; otherwise the
                // Integer response is stored under TAG_RESPONSE.
                if (result != null) {
                	EPOCLogger.e("Send Verify Phone Response - Not a network error, got response from server");
                    bundle.putInt(TAG_RESPONSE, (Integer) result);
                }
                // TAG_VERIFY_PHONE is the tag onHandleAsync matches to finish the flow.
                handleAsync(TAG_VERIFY_PHONE, bundle);
            }

            @Override
            public boolean onError( NetworkRequest request, STError error) {
                showProgress(false);
                // The spinner is hidden and verify re-enabled before handleError decides the
                // outcome; its return value goes back to the request.
                return handleError(error, request);
            }            
        }).send();
    }

    @Override
    public void onHandleAsync(String tag, Bundle args) {
    	
        if (tag.equals(TAG_VERIFY_PHONE)) {
            showProgress(false);
            // Fetched again because the fragment may have detached while the request was running;
            // with no activity the result is dropped.
            mActivity = activity();
            if (mActivity == null) {
                return;
            } else {
            	mActivity.getFragmentBus().send(
      new STBusMobileVerifComplete(STBusMobileVerifComplete.UPLOAD_SUCCESS, mPhone));
            }
        }
    }

    private void setupBus() {
        // A back press first closes an open pad; only a press with the pad already hidden is
        // passed on as unhandled.
        registerBusReceiver(new STBusBackPressed(), new STBusReceiver() {
            @Override
            public Object onReceive(Object item) {
                View v = mView.findViewById(R.id.frag_mobile_pinpad_layout);
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
                else {
                    if (getFragmentBus() != null) {
                        getFragmentBus().send(new STBusNotify("FragmentDidn'tHandleBackPress"));
                    }
                }
                return null;
            }
        });
    }
    
    private void showProgress(boolean show) {
    	// Skipped while detached, so late network callbacks do not change views of a fragment with
    	// no activity.
    	if (activity() != null) {
	        mView.findViewById(R.id.mobile_wait).setVisibility(show ? View.VISIBLE : View.GONE);
	        mView.findViewById(R.id.verify_btn).setEnabled(!show);
    	}
    }
}
