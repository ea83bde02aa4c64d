/*
 * Colleague list used to pick one more participant for a conversation. newInstance keeps the
 * existing participant ids in a static field and in the arguments. Through the arguments it also
 * excludes the current user and asks for available colleagues only, leaving out blocked and
 * pending ones. The two enabled checks grey out existing participants and colleagues who cannot be
 * messaged. Picking from either the normal list or the search results sends STBusCollPickerDone
 * with the user id on the host's fragment bus.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusCollPickerDone;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

/**
 * A colleague list fragment that lets the user pick a colleague.
 */
public class ColleaguePickerFragment extends BaseColleagueListFragment {
    /**
     * Static, so it is shared by all instances. newInstance sets it, and onCreateView restores it
     * from the arguments when it is null.
     */
    static ArrayList<Integer> mParticipantIds;

    /**
     * Create a ColleaguePickerFragment to display the available Colleagues,
     * excluding the current user.
     * 
     * @param participantIdList
     *            the list of existing participant userIDs
     * @return the new ColleaguePickerFragment
     */
    public static ColleaguePickerFragment newInstance(ArrayList<Integer> participantIdList) {
        mParticipantIds = participantIdList;

        ColleaguePickerFragment fragment = new ColleaguePickerFragment();
        Bundle args = new Bundle();
        // The current user's id is parsed to an int to exclude it from the list; a non-numeric id
        // makes this throw NumberFormatException.
        int dontIncDocId[] = { Integer.parseInt(STUser.getCurrentUser().userID()) };
        args.putIntArray("xtraColleagueIdList", dontIncDocId);
        args.putBoolean("xtraColleagueAvailableOnly", true);
        // The two exclusion flags are combined with a bitwise OR into one int.
        args.putInt("xtraColleagueFilterFlags", STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_PENDING);
        args.putIntegerArrayList("xtraParticipantIdList", participantIdList);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the participant ids before the base view is built, since both enabled checks
        // depend on them.
        if (mParticipantIds == null && getArguments() != null) {
            mParticipantIds = getArguments().getIntegerArrayList("xtraParticipantIdList");
        }
        super.onCreateView(inflater, container, savedInstanceState);
        initSearchBarUI();

        setupSearchBar();
        setupEnterpriseFilter();
        footerProgessView();

        return super.getView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.stm.ui.fragment.BaseColleagueListFragment
     * #isItemEnabled(com.melsanex.stm.ui.custom.STColleagueListEntry)
     */
    @Override
    public boolean isItemEnabled(STColleagueListEntry item) {
        // An existing participant is disabled whatever its status. For example, user 42 with 42 in
        // the list returns false.
        if (mParticipantIds.contains(Integer.valueOf(item.getUserId()))) {
            return false;
        }

        // Available and busy colleagues can be picked; every other status is disabled.
        return (item.getStatus() == STDataConstants.AVAILABILITY_STATE_AVAILABLE || item.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY) ? true : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.stm.ui.fragment.BaseColleagueListFragment.
     * isSearchedColleaguesItemEnabled(com.melsanex.stm.data.model.STColleagueSearchResult)
     */
    @Override
    public boolean isSearchedColleaguesItemEnabled(STColleagueSearchResult item) {
        // A null result or colleague counts as enabled; otherwise only getAvailableState() == STDataConstants.AVAILABILITY_STATE_AVAILABLE,
        // which is stricter than the status 0 or 1 rule for list entries.
        if (item != null) {
            STColleague colleague = item.getColleague();
            if (colleague != null) {
                if (mParticipantIds.contains(Integer.valueOf(colleague.getUserId()))) {
                    return false;
                }

                return colleague.getAvailableState() == STDataConstants.AVAILABILITY_STATE_AVAILABLE;
            }
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsanex.stm.ui.fragment.BaseColleagueListFragment.ColleagueListener
     * #onColleagueSelected(com.melsanex.stm.ui.custom.STColleagueListEntry)
     */
    @Override
    public void onColleagueSelected(STColleagueListEntry item) {
        if (item != null) {
            // Both selection paths send the same event with the chosen user id, so the host
            // handles them alike.
            mActivity.getFragmentBus().send(new STBusCollPickerDone(item.getUserId()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.stm.ui.fragment.BaseColleagueListFragment.
     * ColleagueListener
     * #onSearchedColleaguesSelected(com.melsanex.stm.data.model.STColleague)
     */
    @Override
    public void onSearchedColleaguesSelected(STColleague item) {
        if (item != null) {
            mActivity.getFragmentBus().send(new STBusCollPickerDone(item.getUserId()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.stm.ui.fragment.BaseColleagueListFragment#
     * getTargetLayout()
     */
    @Override
    public int getTargetLayout() {
        // Layout that the base list fragment inflates for this picker.
        return R.layout.frag_coll_picker;
    }

}
