/*
 * Shows a colleague list that is set up entirely through arguments. These are the current user's
 * id as a one-element int array, the caller's filter flags, and the available-only flag set to
 * true. When the list has loaded and is empty, the hosting activity is closed. Picking a colleague
 * opens ColleagueDetailsActivity with its id, plus the pending marker when the flags equal 8.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;

public class PendingBlockedCollFragment extends BaseColleagueListFragment{

	public static final String PENDING_COLLEAGUE = "isPendingColleague";

	public static PendingBlockedCollFragment newInstance(int colleagueFilterFlags) {
			PendingBlockedCollFragment fragment = new PendingBlockedCollFragment();

			Bundle args = new Bundle();
			// PENDING COLLEAGUE INFO
			args.putIntArray("xtraColleagueIdList", new int[] {Integer.parseInt(STUser.getCurrentUser().userID())});
			
			// PARAMS FOR BLOCKED COLLEAGUE INFO
			args.putInt("xtraColleagueFilterFlags", colleagueFilterFlags);
			
			args.putBoolean("xtraColleagueAvailableOnly", true);

			fragment.setArguments(args);
			return fragment;
	}
	
	@Override
	public void onDataChanged() {
		// The activity is finished only when loading is done, the adapter is empty and the
		// fragment is still attached.
		if (isLoaded() && getAdapter().isEmpty() && getActivity() != null) 
			getActivity().finish();
	}
	
	
	@Override
	public void onColleagueSelected(STColleagueListEntry theColleague) {
		if (theColleague == null)
			return;
		
		// Get flags
		Bundle xtras = getArguments();
		// Without arguments the flags stay 0, so the pending extra is never added.
		int colleagueFilterFlags = 0;
		
		if (xtras != null)
			colleagueFilterFlags = xtras.getInt("xtraColleagueFilterFlags", 0);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), ColleagueDetailsActivity.class);
		// flag value for pending colleagues
		if (colleagueFilterFlags == 8) {
			intent.putExtra(PENDING_COLLEAGUE, true);
		}
		intent.putExtra("xtraColleagueId", theColleague.getId());
		startActivity(intent);

	}
	
	@Override
	public int getTargetLayout() {
		return R.layout.frag_coll_root_people;
	}

}
