/*
 * Runs the PIN step of mobile number verification, which collects a four-digit PIN on an on-screen
 * pinpad and sends it for checking. The Verify button is enabled only when the pinpad holds
 * exactly four digits. A tap on it disables the button, shows progress and sends
 * NetReqVerifyPhonePin. The result is reported to the activity's fragment bus as
 * STBusMobileVerifComplete success or failure, and a wrong PIN also clears the pad and shows a
 * wrong-PIN message. onHandleAsync repeats the same outcome logic from a Bundle keyed by the tag
 * constants. Back presses first hide the pinpad, then are passed on as unhandled.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusMobileVerifComplete;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqVerifyPhonePin;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.TermsConditionsActivity;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.util.STMUtil;

public class MobileConfirmationPinFragment extends STBaseFragment {

    /**
     * Bundle key for the success flag and the error code; onHandleAsync reads the same keys, so
     * both sides must use these constants.
     */
    public static final String TAG_VERIFY_PHONE_PIN_SUCCESS = "VerifyPhonePinSuccess";
    public static final String TAG_VERIFY_PHONE_RESPONSE = "VerifyPhonePinResponse";
    /**
     * Tag that onHandleAsync responds to; any other tag is ignored.
     */
    public static final String TAG_VERIFY_PHONE_PIN = "VerifyPhonePin";

    private static final String PHONE = "phone";

    private View mView;
    /**
     * Host activity, set in onAttach by casting, so attaching to an activity that is not an
     * STBaseFragmentActivity throws ClassCastException; its fragment bus carries the verification
     * result.
     */
    private STBaseFragmentActivity mActivity;

    /**
     * Stores the phone number in the arguments under PHONE, so it survives fragment recreation the
     * way Bundle arguments do.
     */
    public static MobileConfirmationPinFragment newInstance(String phone) {
        MobileConfirmationPinFragment frag = new MobileConfirmationPinFragment();
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_mobile_pin, container, false);

        // The wait view starts hidden; showProgress toggles it around the verify request.
        mView.findViewById(R.id.mobile_wait).setVisibility(View.GONE);

        //Set listener for field so we can show pinpad on touch
        mView.findViewById(R.id.frag_pin_display).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(View.VISIBLE);
                // Returning false lets the field's normal touch handling continue; performClick on
                // ACTION_UP keeps click events, including accessibility clicks, firing.
                if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
                return false;
            }
        });

        STPinPad pinpad = mView.findViewById(R.id.frag_mobile_pinpad);
        setupButtons();

        pinpad.setOnPinChangeListener(new STPinPad.OnPinChangeListener() {
            @Override
            public void onPinChange() {
                STPinPad pinPad = mView.findViewById(R.id.frag_mobile_pinpad);
                setPinText(pinPad.getPin());
                // Checks for exactly 4 characters, so a shorter PIN leaves Verify disabled.
                mView.findViewById(R.id.verify_btn).setEnabled(pinPad.getPin().length() == 4);
            }
        });

        // Renders the empty "XXXX" placeholder until the first key is pressed, and Verify starts
        // disabled to match.
        setPinText("");
        mView.findViewById(R.id.verify_btn).setEnabled(false);
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (STBaseFragmentActivity) activity;
        // The bus receiver is registered here rather than in onCreateView, so mView may still be
        // null if a back press arrives before the view exists.
        setupBus();
    }

    /**
     * Sends the pinpad's current PIN for checking; the button is disabled first, so a second tap
     * cannot start a second request while one is running.
     */
    private void verifyPin() {
        STPinPad pinPad = mView.findViewById(R.id.frag_mobile_pinpad);
        mView.findViewById(R.id.verify_btn).setEnabled(false);

        showProgress(true);
        new NetReqVerifyPhonePin(pinPad.getPin()).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest req, Object resp) {
                NetReqVerifyPhonePin.VerifyPhonePinResponse response = (NetReqVerifyPhonePin.VerifyPhonePinResponse) resp;
                showProgress(false);
                mView.findViewById(R.id.verify_btn).setEnabled(true);
                Bundle b = new Bundle();
                b.putBoolean(TAG_VERIFY_PHONE_PIN_SUCCESS, response.isSuccess());
                b.putInt(TAG_VERIFY_PHONE_RESPONSE, response.getErrorCode());
                int errorCode = response.getErrorCode();
                // A zero error code means the server gave a verdict: success reports
                // VERIFY_PIN_SUCCESS, and a rejected PIN resets the pad before reporting
                // VERIFY_PIN_FAIL; any non-zero code is logged and reported as a failure without
                // touching the pad.
                if (errorCode == 0) {


                    if (response.isSuccess())
                        mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_SUCCESS));
                    else {
                        // The views are only touched while the activity is active, but the failure
                        // event is sent in either case.
                        if (mActivity.isActive()) {
                            ((TextView) mView.findViewById(R.id.mv_sent_to_phone)).setText(R.string.mv_wrong_pin);
                            ((STPinPad) mView.findViewById(R.id.frag_mobile_pinpad)).resetPin();
                            setPinText("");
                        }
                        mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_FAIL));
                    }
                } else {
                    EPOCLogger.e("Error verifying the pin");
                    mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_FAIL));
                }
            }

            @Override
            public boolean onError(NetworkRequest req, STError error) {
                showProgress(false);
                mView.findViewById(R.id.verify_btn).setEnabled(true);
                return MobileConfirmationPinFragment.this.handleError(error, req);
            }
        }).send();
    }

    /**
     * Applies a stored verification result with the same branches as the network callback.
     * mActivity is refreshed from getActivity() first, and Verify is left disabled at the end
     * whatever the outcome.
     */
    @Override
    public void onHandleAsync(String tag, Bundle data) {
        if (tag.equals(TAG_VERIFY_PHONE_PIN)) {
            int errorCode = data.getInt(TAG_VERIFY_PHONE_RESPONSE);
            boolean success = data.getBoolean(TAG_VERIFY_PHONE_PIN_SUCCESS);

            mActivity = (STBaseFragmentActivity) getActivity();

            if (errorCode == 0) {
                if (success) mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_SUCCESS));
                else {
                    ((TextView) mView.findViewById(R.id.mv_sent_to_phone)).setText(R.string.mv_wrong_pin);
                    ((STPinPad) mView.findViewById(R.id.frag_mobile_pinpad)).resetPin();
                    setPinText("");
                    mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_FAIL));
                }
            } else {
                EPOCLogger.e("Error verifying the pin");
                mActivity.getFragmentBus().send(new STBusMobileVerifComplete(STBusMobileVerifComplete.VERIFY_PIN_FAIL));
            }
            mView.findViewById(R.id.verify_btn).setEnabled(false);
        }
    }

    private void setupBus() {
        registerBusReceiver(new STBusBackPressed(), new STBusReceiver() {
            @Override
            public Object onReceive(Object param) {
                //Hide the pinpad first
                View pinpad = mView.findViewById(R.id.frag_mobile_pinpad_layout);
                // The first back press only hides a visible pinpad; once it is hidden, the press
                // is passed on as an STBusNotify that the fragment did not handle it.
                if (pinpad.getVisibility() == View.VISIBLE) pinpad.setVisibility(View.GONE);
                else if (getFragmentBus() != null) getFragmentBus().send(new STBusNotify("FragmentDidn'tHandleBackPress"));
                return null;
            }
        });
    }

    private void setupButtons() {
        Button needHelpButton = mView.findViewById(R.id.reg_need_help);
        // The help button may be absent from the layout, so it is null-checked, while the other
        // views here are assumed to exist.
        if (needHelpButton != null) {
            needHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    STMUtil.dialSupport(mActivity);
                }
            });
        }

        mView.findViewById(R.id.verify_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPin();
            }
        });

        // "Not now" sends the same notice as an unhandled back press, so both lead to the same
        // outcome.
        mView.findViewById(R.id.not_now_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentBus() != null) getFragmentBus().send(new STBusNotify("FragmentDidn'tHandleBackPress"));
            }
        });

        TextView tou = (TextView) mView.findViewById(R.id.mv_tou);
        // The terms text comes from STMUtil, and tapping it opens TermsConditionsActivity.
        tou.setText(STMUtil.getTermsString(mView.getContext()));
        tou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mView.getContext(), TermsConditionsActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Pads the PIN to four characters with "X" and styles the typed part as Chat_Text and the rest
     * as Form_Hint. For example, "12" becomes "12XX", with Chat_Text on 0–2 and Form_Hint on 2–3
     * and 3–4; "" gives "XXXX" with hint spans 0–1 and 1–4; "1234" gets only the Chat_Text span.
     */
    private void setPinText(String text) {
        TextView pinText = mView.findViewById(R.id.frag_pin_display);
        String paddedText = text;
        // Capped at 4, so a longer input gets no padding, and the characters past the fourth carry
        // no span.
        int max = Math.min(4, paddedText.length());
        for (int i = 0; i < 4 - max; i++) paddedText += "X";
        SpannableStringBuilder str = new SpannableStringBuilder(paddedText);

        if (max > 0) str.setSpan(new TextAppearanceSpan(activity(), R.style.Chat_Text), 0, max,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The next free position and the remaining positions get separate Form_Hint spans with the
        // same style.
        if (max < 4) str.setSpan(new TextAppearanceSpan(activity(), R.style.Form_Hint), max, max+1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        if (max < 3) str.setSpan(new TextAppearanceSpan(activity(), R.style.Form_Hint), max+1, 4,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        pinText.setText(str);
    }

    /**
     * Skipped when there is no host activity; hiding the progress always re-enables Verify,
     * whatever the PIN length.
     */
    private void showProgress(boolean state) {
        if (activity() != null) {
            mView.findViewById(R.id.mobile_wait).setVisibility(state ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.verify_btn).setEnabled(!state);
        }
    }
}
