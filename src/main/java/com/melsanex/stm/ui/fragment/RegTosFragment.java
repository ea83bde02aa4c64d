/*
 * Shows the terms screen. The agree button swaps itself for the continue button and records a
 * "Yes" tracking event. Pressing continue with an authenticated current user sends NetReqAcceptTos
 * with that user's EULA and disclaimer versions, and posts a TOS_ACCEPTED notification on the
 * fragment bus once the request succeeds; with no authenticated user the notification is posted at
 * once. The help button dials support, and the terms text is shown with clickable links.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

public class RegTosFragment extends STBaseFragment {
    /**
     * Notification name posted on the fragment bus once the terms are accepted; listeners match on
     * this exact string.
     */
    public static final String TOS_ACCEPTED = "TosAccepted";

    private View mView = null;
    private STBaseFragmentActivity mActivity = null;

    public static RegTosFragment newInstance() {
        return new RegTosFragment();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (STBaseFragmentActivity) activity;
        setupBus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_reg_tos, container, false);

        setupUI();

        return mView;
    }

    private void setupBus() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupUI() {
        // Help is wired only when the layout provides the button; a click dials support and then
        // tracks the phone-link control.
        final Button needHelp = (Button) mView.findViewById(R.id.reg_need_help);
        if (needHelp != null) {
            needHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    STMUtil.dialSupport(mActivity);
                    STAppControl
                            .getInstance()
                            .getSTCLTracker()
                            .trackSelectedControl(getCLViewID(),
                                    CLConstants.CLControl.PhoneLink);
                }

            });
        }

        // Agreeing only reveals the continue button and hides this one; nothing is sent to the
        // server until continue is pressed.
        mView.findViewById(R.id.agree_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                final TextView continueBtn = (TextView) mView
                        .findViewById(R.id.continue_btn);
                continueBtn.setVisibility(View.VISIBLE);

                final TextView agreeBtn = (TextView) mView
                        .findViewById(R.id.agree_btn);
                agreeBtn.setVisibility(View.GONE);

                STAppControl
                        .getInstance()
                        .getSTCLTracker()
                        .trackSelected(CLConstants.CLView.STMAgreementView,
                                "Yes",
                                "BAA");

            }
        });

        mView.findViewById(R.id.continue_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        // An authenticated user's acceptance is recorded by the server before the
                        // notification; otherwise the notification is sent directly with no
                        // request.
                        if (STUser.getCurrentUser() != null
                                && STUser.getCurrentUser().authenticated() == true) {
                            final NetworkRequest netReq = new NetReqAcceptTos(STUser
                                    .getCurrentUser().geteulaTextVersion(), STUser
                                    .getCurrentUser().getdisclaimerTextVersion());
                            netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                                @Override
                                public void onSuccess(final NetworkRequest request,
                                        final Object data) {
                                    // Posts only while the fragment is still active and has a bus,
                                    // since the response can arrive after the user has left the
                                    // screen.
                                    if (isActive() && getFragmentBus() != null) {
                                        getFragmentBus()
                                                .send(new STBusNotify(TOS_ACCEPTED));
                                    }
                                }

                                @Override
                                public boolean onError(final NetworkRequest request,
                                        final STError error) {

                                    // Failures are left entirely to the base class's handleError,
                                    // so no notification is posted.
                                    return handleError(error, request);
                                }
                            });
                            netReq.send();
                        } else {
                            if (getFragmentBus() != null) {
                                getFragmentBus().send(new STBusNotify(TOS_ACCEPTED));
                            }
                        }
                    }
                });

        final TextView confInfoText = (TextView) mView.findViewById(R.id.confinfo_tos);

        final CharSequence message = STMUtil.setupTermsText(mView.getContext());
        confInfoText.setText(message);
        // LinkMovementMethod makes the link spans in the terms text respond to taps.
        confInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        STMUtil.hideSoftKeyboard(mView.getContext(), confInfoText);
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMAgreementView;
    }
}
