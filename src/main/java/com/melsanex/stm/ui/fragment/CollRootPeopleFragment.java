/*
 * Configures the shared searchable colleague list, through its arguments, as the main colleagues
 * screen. The list excludes the current user's id and all blocked or pending colleagues. It shows
 * a filter widget only for enterprise users and always shows the suggested-colleagues button.
 * While the screen is resumed, three kinds of colleague notifications are suppressed, and onPause
 * lifts the suppression. onStop clears the new-colleague markers in the database. List and search
 * selections open colleague details, and the action callback opens either the blocked or the
 * pending list.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.io.net.colleagues.NetReqColleagueReportSelected;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.PendingBlockedActivity;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;

public class CollRootPeopleFragment extends SearchableColleagueListFragment {
	/**
	 * Creates new CollRootPeopleFragment
	 * 
	 * @return filled CollRootPeopleFragment instance
	 */
	public static CollRootPeopleFragment newInstance() {
		CollRootPeopleFragment f = new CollRootPeopleFragment();
		STUser user = STUser.getCurrentUser();
		// With no current user, the app is reset and null is returned, so callers must handle a
		// null fragment.
		if (user == null) {
			STAppControl.getInstance().resetAndRestart();
			return null;
		}

		Bundle args = new Bundle();
		// id filter holding the current user's id
		args.putIntArray("xtraColleagueIdList",
				new int[] { Integer.parseInt(user.userID()) });

		// specifies which statuses should be shown
		args.putInt("xtraColleagueFilterFlags",
				STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_PENDING);
		// show 'filter widget' on the top of the screen;
		args.putBoolean("xtraColleagueShowFilterWidget",
				user.isEnterprise() || user.isCommunityEnterprise());
		// show 'suggested colleagues' button on the top part of the screen
		args.putBoolean("xtraColleagueShowSuggestedColleagues", true);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, which turns the same three notification keys back on.
		STAppControl.getInstance().setNotificationSuppressed("STM_colleague",
				true);
		STAppControl.getInstance().setNotificationSuppressed(
				"STM_colleagueRequest", true);
		STAppControl.getInstance().setNotificationSuppressed("STM_suggestion",
				true);

		STAppControl.getInstance().getSTCLTracker()
				.trackViewAppeared(CLConstants.CLView.STMColleaguesMenuView);
	}

	@Override
	public void onPause() {
		super.onPause();
		STAppControl.getInstance().setNotificationSuppressed("STM_colleague",
				false);
		STAppControl.getInstance().setNotificationSuppressed(
				"STM_colleagueRequest", false);
		STAppControl.getInstance().setNotificationSuppressed("STM_suggestion",
				false);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Runs on every stop, so colleagues stop counting as new once the screen has been
			// left.
			STAppControl.getInstance().getDatabase().resetNewColleagues();
		} catch (EPOCException e) {
			EPOCLogger.e("Failed to clear new colleagues");
		}
	}

	@Override
	public void onColleagueSelected(STColleagueListEntry activeView) {
		if (activeView != null) {											
			STAppControl.getInstance().getSTCLTracker().
			trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView, CLConstants.CLControl.ColleagueButton,String.valueOf(activeView.getUserId()),"Id");
			
			Intent intent = new Intent(getActivity(),ColleagueDetailsActivity.class);
			// The extra carries the entry's getId(), while the tracking call above uses
			// getUserId().
			intent.putExtra("xtraColleagueId", activeView.getId());
			startActivity(intent);
		}
	}

	@Override
	public void onSearchedColleaguesSelected(STColleague colleague) {
		if (colleague != null) {
			// report selected colleague to server
			new NetReqColleagueReportSelected(colleague.getUserId()).send();
			STAppControl.getInstance().getSTCLTracker().
			trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView, CLConstants.CLControl.ColleagueButton,String.valueOf(colleague.getUserId()),"Id");
			Intent intent = new Intent(getActivity(),ColleagueDetailsActivity.class);
			// The whole colleague object is passed as an extra, not an id as in
			// onColleagueSelected.
			intent.putExtra("COLLEAGUES", colleague);
			startActivity(intent);
		}
	}

	@Override
	public void onActionSelected(int action) {
		int filter = 0;
		// Only action 2 selects blocked colleagues; any other value, for example 0 or 1, opens the
		// pending list.
		if (2 == action) {
			filter = STDataConstants.FILTER_BLOCKED_ONLY;

			STAppControl.getInstance().getSTCLTracker().
			trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
					CLConstants.CLControl.BlockedColleaguesButton);
		} else {
			filter = STDataConstants.FILTER_PENDING_ONLY;

			STAppControl.getInstance().getSTCLTracker().
			trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
					CLConstants.CLControl.PendingColleaguesButton);
		}

		Intent intent = new Intent(getActivity(),PendingBlockedActivity.class);
		intent.putExtra("xtraColleagueFilterFlags", filter);
		startActivity(intent);
	}
	
	@Override
	public String getScreenName() {
		return "Colleague";
	}
	
	@Override
	public int getTargetLayout() {
		return R.layout.frag_coll_root_people;
	}
}
