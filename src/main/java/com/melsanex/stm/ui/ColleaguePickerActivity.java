/*
 * Hosts ColleaguePickerFragment, seeded with the ID list from "xtraColleagueIdList", and hands the
 * chosen colleague back to the caller. When the picker posts its done event on the fragment bus,
 * the activity returns RESULT_OK with the user ID as "xtraColleagueId" and finishes.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCollPickerDone;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.ColleaguePickerFragment;

import java.util.ArrayList;

/**
 * Activity for the user to pick a recipient.
 *
 */
public class ColleaguePickerActivity extends STBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_colleagues);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        // The receiver is registered on every creation, including recreation, so a restored
        // fragment can still report its pick.
        getFragmentBus().register(new STBusCollPickerDone(0), new STBusReceiver() {
            @Override
            public Object onReceive(Object object) {
                STBusCollPickerDone data = (STBusCollPickerDone)object;

                Intent intent = new Intent();
                intent.putExtra("xtraColleagueId", data.getUserId());
                setResult(RESULT_OK, intent);
                ColleaguePickerActivity.this.finish();
                return null;
            }

        });

        ArrayList<Integer> initialMembers = this.getIntent().getIntegerArrayListExtra("xtraColleagueIdList");

        // The fragment is added only on first creation; after recreation the restored fragment is
        // kept, which avoids stacking a second one.
        if (savedInstanceState == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ColleaguePickerFragment fragmentToAdd = ColleaguePickerFragment.newInstance(initialMembers);
            ft.add(R.id.fragment_container, fragmentToAdd);


            ft.commit();
        }
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMAddColleaguesToConversationView);
    }

    @Override
    protected void setupActionBar(int flags) {
        super.setupActionBar(flags);
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
        setTitle(R.string.add_participant);

    }


    /**
     * Up only finishes the activity, with no result set, so the caller gets no pick; false is
     * returned for every item.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		case android.R.id.home:
            finish();
			break;

		default:
			break;
		}

		return false;
	}



}
