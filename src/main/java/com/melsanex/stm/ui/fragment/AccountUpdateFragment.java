/*
 * Shows the success screen after a password change, reset or creation, picking subtitle and button
 * text from two boolean arguments. A button tap records a tracking event and posts a bus
 * notification for the host to act on. On the reset and creation paths, it also sends a
 * terms-of-service acceptance request for the signed-in user before notifying.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.user.STUser;

/**
 * This Fragment represents password reset and create success screen
 */
public class AccountUpdateFragment extends STBaseFragment {


    /**
     * The bundle carries the two flags read in onCreateView; a missing key reads as false, so an
     * empty bundle selects the creation texts.
     */
    public static AccountUpdateFragment newInstance(Bundle bundle) {
        AccountUpdateFragment fragment = new AccountUpdateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    public AccountUpdateFragment() {
        super();
    }

    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_account_updated, container, false);

        // Change is tested before reset, both here and in the click handler, so it wins when both
        // are true; for example change=false, reset=true gives the updated subtitle with the reset
        // button text.
        final boolean isPasswordChange = this.getArguments().getBoolean("athenaNetChangePaassword",false);
        final boolean isPasswordReset = this.getArguments().getBoolean("athenaNetResetPassword",false);

        TextView subTitle = (TextView) mView.findViewById(R.id.account_update_sub_title);
        TextView loginButton = (TextView) mView.findViewById(R.id.login_btn);

        if(isPasswordChange) {
            subTitle.setText(R.string.password_updated_sub_title);
            loginButton.setText(R.string.log_in);
        }else if(isPasswordReset){
            subTitle.setText(R.string.password_updated_sub_title);
            loginButton.setText(R.string.pwd_account_update_reset_btn);
        }else {
            subTitle.setText(R.string.password_created_sub_title);
            loginButton.setText(R.string.continue_button);
        }


        mView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the change path posts "launchLoginActivity"; reset and creation both report
                // acceptance and post "createPasswordSuccessful", and only creation is tracked.
                if(isPasswordChange){

                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordResetSuccessView, CLConstants.CLControl.LoginButton);
                    // With no bus the notification is skipped, but the tracking event has already
                    // been recorded.
                    if (getFragmentBus() != null)
                        getFragmentBus().send(new STBusNotify("launchLoginActivity"));
                }
                else {

                    if(!isPasswordReset){

                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNewPasswordSuccessView, CLConstants.CLControl.ContinueButton);

                    }

                    // Sent before the success notification with no response listener, so its
                    // outcome never affects what the screen does next.
                    reportTosAcceptance();
                    if (getFragmentBus() != null)
                        getFragmentBus().send(new STBusNotify("createPasswordSuccessful"));
                }
            }
        });


        return mView;
    }

    /**
     * Sends the current user's EULA and disclaimer text versions; nothing is sent when there is no
     * user or the user is not authenticated.
     */
    private void reportTosAcceptance() {
        if (STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated()) {
            NetReqAcceptTos netReqAcceptTos = new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(), STUser.getCurrentUser().getdisclaimerTextVersion());
            netReqAcceptTos.send();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }




}
