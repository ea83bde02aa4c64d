/*
 * Empty-results screen for the STM host. onCreateView asks the STM operations once whether to
 * offer an invite: if so, the button tracks the tap and starts a manual colleague invite; if not,
 * the prompt and button section are hidden. updateNoResult is called from outside to store the
 * payload and record that the view appeared.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.integration.PDBridge;

/**
 * An empty view displayed when a search query returns no results in STM use
 * case.
 */
public class NoSearchResultsStmFragment extends Fragment {

	private PDBaseActivity mActivity;
	private String mPayload;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast requires a PDBaseActivity host; the invite click hands this activity to the
		// invite flow.
		mActivity = (PDBaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final ViewGroup rootView;
		rootView = (ViewGroup) inflater.inflate(R.layout.no_search_results_stm_layout, null);

		// The decision is made once per view creation; a later change does not alter an inflated
		// view.
		boolean showInviteButton = PDBridge.getInstance().getNewSimpleStmOperations().shouldShowInviteButton();

		if (showInviteButton) {
			View inviteButton = rootView.findViewById(R.id.inviteButton);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap is tracked before the invite starts, against the null-results view.
					PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.STMDirectorySearchResultsNullView, CLConstants.CLControl.InviteButton);
					PDBridge.getInstance().getNewSimpleStmOperations().startManualInviteColleague(mActivity);
				}
			});
		} else {
			// Both the prompt text and the button section are hidden, so no empty invite area
			// remains.
			rootView.findViewById(R.id.invitePrompt).setVisibility(View.GONE);
			rootView.findViewById(R.id.inviteButtonSection).setVisibility(View.GONE);
		}

		return rootView;
	}


	/**
	 * Each call records another view-appeared event, so calling it for every empty result counts
	 * each one.
	 */
	public void updateNoResult(String payload)
	{
		mPayload = payload;
		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.STMDirectorySearchResultsNullView);
	}


}
