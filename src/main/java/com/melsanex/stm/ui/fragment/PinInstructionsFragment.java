/*
 * Shows the passcode instructions layout. Its confirmation button reports RESULT_OK to the host
 * activity and closes it.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.STBaseFragmentActivity;

public class PinInstructionsFragment extends STBaseFragment {
	
	private STBaseFragmentActivity mActivity = null;
	private View mView = null;
	
	static final String ALERT_PIN_INSTRUCTIONS = "AlertPinInstructions";
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		mActivity = (STBaseFragmentActivity) act;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mView = inflater.inflate(R.layout.frag_pin_instruction, container, false );

		View v = mView.findViewById(R.id.passcode_created_btn);
		// If the layout lacks this button, no click action is set and the screen has no close
		// action from here.
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set before finish so that the caller's result callback
                    // receives it.
                    activity().setResult(Activity.RESULT_OK);
                    activity().finish();
                }
            });
		}
		
		return mView;
	}
	

}
