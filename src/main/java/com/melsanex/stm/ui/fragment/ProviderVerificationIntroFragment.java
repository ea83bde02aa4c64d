/*
 * Shows the provider-verification intro with two actions: Verify sends STBusRegisterNext over the
 * host activity's fragment bus, and Not now acts like a back press. The intro text and heading are
 * picked from the current user's physician-verified flag.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.user.STUser;

public class ProviderVerificationIntroFragment extends STBaseFragment {

	private STBaseFragmentActivity mActivity;
	
	private View viewMain = null;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity, since both buttons use this reference for
		// the bus and for back navigation.
		mActivity = (STBaseFragmentActivity)activity;

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		viewMain = inflater.inflate(R.layout.frag_prov_verif_intro, container, false);

		((TextView)viewMain.findViewById(R.id.frag_verify_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mActivity.getFragmentBus().send(new STBusRegisterNext());
			}
		});
		
		((TextView)viewMain.findViewById(R.id.frag_not_now_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				mActivity.onBackPressed();
			}
		});
		
		
		TextView introTextView = ((TextView)viewMain.findViewById(R.id.intro_text));
		// Users who are already verified get the reduced intro text under the information
		// disclaimer heading; others get the full intro and its own heading.
		if(STUser.getCurrentUser().isPhysicianVerified()) {
		    //change the intro text to reduced version
		    introTextView.setText(R.string.prov_verif_intro_reduced_text);
		    ((TextView)viewMain.findViewById(R.id.intro_heading)).setText(R.string.ln_information_disclaimer);
		} else {
		    introTextView.setText(R.string.prov_verif_intro_text);
		    ((TextView)viewMain.findViewById(R.id.intro_heading)).setText(R.string.prov_verif_intro_heading);
		}
		return viewMain;
	}

	@Override
	public CLView getCLViewID() {
		return CLView.STMIntroPageView;
	}
}
