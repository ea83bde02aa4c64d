/*
 * Shows the empty state of the colleagues screen and sets up two buttons plus a title and
 * description. The choice depends on two inputs: the stored contact-sync flag and whether the
 * current user may invite. When inviting is allowed and sync has not been done yet, the
 * suggested-colleagues button and the "find people" texts appear. Otherwise the invite button and
 * the "no colleagues" texts appear. Pressing the suggested button turns the sync flag on, so the
 * invite variant appears the next time the view is built.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.SuggestedColleaguesActivity;
import com.melsanex.stm.user.STUser;

public class CollEmptyViewFragment extends STBaseFragment {
	private View mView;
	private InviteHelper mInviteHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_coll_empty_view, container,
				false);

		setupButtons();
		// Created after setupButtons, which is fine because the invite listener reads this field
		// only when the button is clicked.
		mInviteHelper = new InviteHelper(activity());
		return mView;
	}

	private void setupButtons() {
		// Suggested
		View suggested_btn = mView.findViewById(R.id.suggested_colleagues_btn);
		View invite_btn = mView.findViewById(R.id.invite_btn);
		boolean isSuggestedColleagues = STAppControl.getInstance()
				.getPreferenceManager().getContSyncState();
		// The two visibility conditions are exact opposites, so exactly one of the two buttons is
		// visible.
		invite_btn.setVisibility(!isSuggestedColleagues && isAllowedToInvite() ? View.GONE: View.VISIBLE);
		suggested_btn.setVisibility(isAllowedToInvite() && !isSuggestedColleagues ? View.VISIBLE: View.GONE);
		suggested_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STAppControl.getInstance().getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
								CLConstants.CLControl.SuggestedColleaguesButton);
				// Setting the flag here means a later rebuild of this view treats suggestions as
				// already used and shows the invite button instead.
				STAppControl.getInstance().getPreferenceManager().setContSyncState(true);
				Intent intent = new Intent(activity(),SuggestedColleaguesActivity.class);
				intent.putExtra("firstLaunch", true);
				startActivity(intent);
				// Stores the moment the address-book screen was requested, in milliseconds, in the
				// app cache.
				STAppControl.getInstance().putToCache("AddressBookRequestTimestamp",
						System.currentTimeMillis());
				STAppControl.getInstance().getSTCLTracker()
						.trackSelectedControl(CLConstants.CLView.STMAccessContactsAlertView,
								CLConstants.CLControl.YesButton);
			}
		});
		
		invite_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInviteHelper.invite();
			}
		});
		setupText(isSuggestedColleagues);
	}

	/**
	 * get description and title TextViews and sets up corresponding texts
	 */
	private void setupText(boolean isSuggestedColleagues) {
		// Uses the same condition as the suggested button's visibility, so the texts always match
		// the visible button.
		final TextView descText = (TextView) mView.findViewById(R.id.text);
		final TextView titleText = (TextView) mView.findViewById(R.id.title);
		if (isAllowedToInvite() && !isSuggestedColleagues) {
			titleText.setText(R.string.find_people_you_know);
			descText.setText(R.string.find_suggestions_instr);
		} else {
			titleText.setText(R.string.no_colleagues_title);
			descText.setText(R.string.no_colleagues_text);
		}
	}

	/**
	 * Checks if current user allowed to invite colleague
	 * 
	 * @return - true if current user has NPI ID for Member level or
	 *         initiateConnection permissions for enterprise
	 */
	private boolean isAllowedToInvite() {
		// Re-reads the current user on every call; this runs up to three times per view setup.
		return STUser.getCurrentUser().isEnterprise() ? STUser.getCurrentUser()
				.getPermissions().isPermissionGranted("initiateConnection")
				: STUser.getCurrentUser().isNpiHolder();

	}

}
