/*
 * Runs a group creation flow in one activity: a naming fragment, then a member-picking fragment,
 * with a separate screen when the database yields no connected colleagues. Fragments talk back
 * over the fragment bus by pushing menu masks, replacing the shared mFields bundle and reporting
 * back presses. The activity answers menu taps by switching state or broadcasting a create
 * request. mFields and mState are the only state carried across recreation and restarts, and
 * changeState loads the fragment matching mState. A local broadcast restarts the activity with the
 * current fields.
 */
package com.melsanex.stm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreateGroup;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.fragment.GroupNoColleaguesFragment;
import com.melsanex.stm.ui.fragment.NameGroupFragment;
import com.melsanex.stm.ui.fragment.PopulateGroupFragment;

import net.sqlcipher.Cursor;

/**
 * @class AddGroupActivity
 * Add Group Activity
 */
public class AddGroupActivity extends STBaseFormActivity {

	/**
	 * Registered in onCreate, unregistered in onDestroy and then cleared to null.
	 */
	private GroupAlReadyExistReceiver mGroupAlReadyExistReceiver;

	public class GroupAlReadyExistReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Relaunches the flow with the entered fields, so it starts again at the naming step.
			restartActivity();
		}
	}

	/**
	 * Argument for list of initial members to add to list
	 */
	public static final String ARGUMENT_INITIAL_MEMBERS = "InitialMembersList";

	// Menu items
	public static final int MENU_NEXT = 1;
	/**
	 * The menu ids are single bits (1, 2, 4), so they can be OR-ed into the masks passed to
	 * updateMenuItems; for example MENU_CANCEL | MENU_CREATE is 6.
	 */
	public static final int MENU_CANCEL = 2;
	public static final int MENU_CREATE = 4;

	// States
	private static final int STATE_NAME_GROUP = 0;
	private static final int STATE_ADD_MEMBERS = 1;
	private static final int STATE_NO_COLLEAGUES = 2;

	// Data Map
	Bundle mFields = null;
	/**
	 * Current step; it also picks the Cancel or Back label and what the back action does.
	 */
	private int mState = STATE_NAME_GROUP;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroupAlReadyExistReceiver = new GroupAlReadyExistReceiver();
		IntentFilter intentReceiverFilter = new IntentFilter("groupAlReadyExist");
		// Listens for the groupAlReadyExist action on the local broadcast manager obtained from
		// the application context.
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mGroupAlReadyExistReceiver, intentReceiverFilter);
		// Any savedInstanceState?
		if (savedInstanceState != null) {
			// Restore the data
			mFields = savedInstanceState.getBundle("fields");
			// After recreation the saved step and fields win over any intent data; the key names
			// must match onSaveInstanceState.
			mState = savedInstanceState.getInt("state", STATE_NAME_GROUP);
		} else {
			// Any passed in data?
			Intent intent = getIntent();
			// A restart through restartActivity lands here, carrying the previous fields under the
			// data extra.
			if (intent.hasExtra("data")) {
				// Get the passed in data;
				mFields = intent.getBundleExtra("data");
			}
		}

		// Layout the view
		setContentView(R.layout.act_form_frag_container);

		// Set up the action bar
		setupActionBar(MENU_CANCEL);

		// Set up other components
		setupBus();

		// Load the correct fragment
		changeState(mState);

		// are there any available colleagues?
		checkAvailableColleagues();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save state
		outState.putBundle("fields", mFields);
		outState.putInt("state", mState);
	}

	/**
	 * From the naming step or the no-colleagues screen the activity closes with RESULT_CANCELED;
	 * from the member step it returns to naming and keeps mFields.
	 */
	private void goBack() {
		switch (mState) {
		case STATE_NAME_GROUP:
		case STATE_NO_COLLEAGUES:
			// Set result and just finish
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			changeState(STATE_NAME_GROUP);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanex.stm.ui.STBaseFormActivity#onButtonPress(int)
	 */
	@Override
	protected void onButtonPress(int id) {
		switch (id) {
		case MENU_NEXT:
			changeState(STATE_ADD_MEMBERS);
			break;
		case MENU_CANCEL:
			goBack();
			break;
		case MENU_CREATE:
			// Broadcast message to fragments to create group!!
			getFragmentBus().send(new STBusCreateGroup());
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanex.stm.ui.STBaseFormActivity#getButtonText(int)
	 */
	@Override
	protected String getButtonText(int id) {
		// Returns null for ids it does not handle; the cancel button reads Cancel only in the
		// naming step and Back in every other step.
		switch (id) {
		case MENU_NEXT:
			return getResources().getString(R.string.next);

			// Back button?
		case MENU_CANCEL:
			// Based on current state set back or cancel text
			if (mState == STATE_NAME_GROUP)
				return getResources().getString(R.string.cancel);
			else
				return getResources().getString(R.string.back);

			// Create Group
		case MENU_CREATE:
			return getResources().getString(R.string.create_group_menu);
		}
		// Not handled
		return null;
	}

	public void setupBus() {
		// Update menus
		getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {

			public Object onReceive(Object data) {
				STBusUpdateMenus msg = (STBusUpdateMenus) data;
				updateMenuItems(msg.getVisibleBits(), msg.getEnabledBits());
				return null;
			}

		});

		// Form data
		getFragmentBus().register(new STBusFormData(), new STBusReceiver() {

			// Each form update replaces mFields whole, so the latest bundle is what gets saved,
			// handed to the next fragment and carried into a restart.
			public Object onReceive(Object data) {
				STBusFormData msg = (STBusFormData) data;
				// Save the data
				mFields = msg.getData();

				return null;
			}

		});

		// Back button pressed
		getFragmentBus().register(new STBusBackPressed(), new STBusReceiver() {

			// A back press reported by a fragment takes the same path as the cancel button.
			public Object onReceive(Object data) {
				goBack();

				return null;
			}

		});

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGroupAlReadyExistReceiver != null) {
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mGroupAlReadyExistReceiver);
		}
		mGroupAlReadyExistReceiver = null;
	}

	/**
	 * Restart activity.
	 */
	private void restartActivity() {
		Intent intent = new Intent(AddGroupActivity.this, AddGroupActivity.class);
		intent.putExtra("data", mFields);
		startActivity(intent);
		finish();
	}

	private void changeState(int newState) {
		mState = newState;
		// mState is stored even when the activity is not active, so a later changeState(mState)
		// call can load the matching fragment.
		if (isActive()) {
			FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			switch (newState) {
			// First stage must be told where it is being invoked from
			case STATE_NAME_GROUP:
				// No menu mask is set for the naming step here, unlike the other two steps.
				Fragment frag = NameGroupFragment.newInstance(mFields, false);
				ft.replace(R.id.frag_container, frag);
				ft.commit();
				break;
			// Adding colleagues
			case STATE_ADD_MEMBERS:
				// Cancel and Create are both visible and enabled (masks 6 and 6).
				updateMenuItems(MENU_CANCEL | MENU_CREATE, MENU_CANCEL | MENU_CREATE);
				frag = PopulateGroupFragment.newInstance(mFields);
				ft.replace(R.id.frag_container, frag);
				ft.commit();
				break;
			// No colleagues available
			case STATE_NO_COLLEAGUES:
				// Create stays visible but disabled: visible mask 6, enabled mask 2.
				updateMenuItems(MENU_CANCEL | MENU_CREATE, MENU_CANCEL);
				frag = GroupNoColleaguesFragment.newInstance(R.string.group_create_no_coll);
				ft.replace(R.id.frag_container, frag);
				ft.commit();
				break;

			}
		}
	}

	/**
	 * Counts connected colleagues off the main thread, excluding blocked and pending ones, and
	 * switches to the no-colleagues screen when the count is zero. It runs on every onCreate,
	 * including after recreation.
	 */
	private void checkAvailableColleagues() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {

				STDataManager conn = STAppControl.getInstance().getDatabase();
				Cursor cursor = null;
				try {
					cursor = conn.getConnectedColleaguesCursor(null, null, null,
							STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_PENDING);
				} catch (EPOCDBException epocex) {
					EPOCLogger.e("database", "There was a db exception!!!", epocex);
					Bundle b = new Bundle();
					b.putString(getString(R.string.db_corruption_error_key), getString(R.string.db_corruption_error_group));
					// A database exception is reported through handleError with a corruption
					// message bundle, and then the code continues with a null cursor.
					handleError(new STError(DBErrorHandler.errorCodeForDBException(epocex), ""), b);
				} catch (Exception ex) {
					EPOCLogger.v(getClass().getName() + ": exception while getting colleagues!!! " + ((conn == null) ? "DB is null" : "DB is not null"), ex);
				}
				try {
					// A null cursor from either failure counts as zero colleagues; the cursor is
					// closed only after its count has been read.
					return new Integer((cursor != null) ? cursor.getCount() : 0);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}

			protected void onPostExecute(Integer result) {
				// The result is never null because doInBackground always returns an Integer.
				if (result.intValue() == 0) {
					EPOCLogger.d("No colleagues to add to new group");
					// pop no colleagues fragment
					if (isActive())
						changeState(STATE_NO_COLLEAGUES);
				}

			}
		}.execute();
	}
}
