/*
 * Shows the intro screen and, when its get-started control is tapped, logs the tap with the
 * tracker and posts a done notice on the host activity's fragment bus. The host is stored in
 * onAttach, which runs before onCreateView, so the click handler can use it.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.ui.STBaseFragmentActivity;

public class WelcomeFragment extends STBaseFragment {

    /**
     * Message of the bus notice sent on tap; listeners match on this exact string.
     */
    public static final String WELCOME_FRAGMENT_DONE = "WelcomeFragment.Done";

    private STBaseFragmentActivity mActivity;
    private View viewMain = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an STBaseFragmentActivity.
        mActivity = (STBaseFragmentActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        viewMain = inflater.inflate(R.layout.frag_welcome, container, false);

        TextView tv = (TextView) viewMain.findViewById(R.id.frag_get_started_btn);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged under getCLViewID, so the tap counts against the intro page view.
                STAppControl.getInstance().getSTCLTracker()
                        .trackSelectedControl(getCLViewID(), CLConstants.CLControl.MelsanexSignIn);

                mActivity.getFragmentBus().send(new STBusNotify(WELCOME_FRAGMENT_DONE));
            }
        });

        return viewMain;
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMIntroPageView;
    }

}
