/*
 * Shows a colleague list filtered with the enterprise flag and available-only set, and opens
 * ColleagueDetailsActivity for the colleague tapped. newInstance packs these filters into xtra
 * arguments for BaseColleagueListFragment.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;

public class EnterpriseRootFragment extends BaseColleagueListFragment 
{
    
    public static EnterpriseRootFragment newInstance() {
        EnterpriseRootFragment frag = new EnterpriseRootFragment();
        Bundle args = new Bundle();

        STUser user = STUser.getCurrentUser();
        // Requires a signed-in user whose userID parses as an int, or this throws; the id list
        // holds only that user.
        int[] userIdList = { Integer.parseInt(user.userID()) };
        args.putIntArray("xtraColleagueIdList", userIdList);
        
        args.putInt("xtraColleagueFilterFlags", STDataConstants.FILTER_ENTERPRISE_ONLY);

        args.putBoolean("xtraColleagueAvailableOnly", true);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public int getTargetLayout() {
        return R.layout.frag_coll_root_people;
    }

    @Override
    public void onColleagueSelected(STColleagueListEntry colleague) {

        // A null selection is ignored; otherwise the colleague's id goes to the details screen as
        // xtraColleagueId.
        if (colleague != null) {
            Intent intent = new Intent(getActivity(), ColleagueDetailsActivity.class);
            intent.putExtra("xtraColleagueId", colleague.getId());
            startActivity(intent);
        }
    }

    @Override
    public String getScreenName() {
        return "DirectorySearch:Initiate";
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
