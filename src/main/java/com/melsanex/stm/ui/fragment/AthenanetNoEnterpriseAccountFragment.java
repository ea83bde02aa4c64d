/*
 * Inflates a screen with one sign-up control whose tap posts LAUNCH_REGISTER_ACTIVITY on the
 * fragment bus, leaving the navigation itself to whatever listens there.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusNotify;

/**
 * This Fragment represents AthenaNet No Enterprise Account screen
 */
public class AthenanetNoEnterpriseAccountFragment extends STBaseFragment {

	/**
	 * Public bus message strings; of the two, only LAUNCH_REGISTER_ACTIVITY is sent by this class.
	 */
	public static final String LAUNCH_ATHENANET_NO_ENTERPRISE_ACCOUNT = "Launch_AthenaNet_No_Enterprise_Account";
	public static final String LAUNCH_REGISTER_ACTIVITY = "Launch_Register_Activity";

    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_athenanet_no_enterprise_account, container, false);

        TextView signUpAtAtheanaText = (TextView) mView.findViewById(R.id.sign_up_for_athenatext_btn);

        signUpAtAtheanaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fragment does not start anything itself; the notification text is the only
                // signal the host receives.
                getFragmentBus().send(new STBusNotify(LAUNCH_REGISTER_ACTIVITY));

            }
        });

        return mView;

    }

}
