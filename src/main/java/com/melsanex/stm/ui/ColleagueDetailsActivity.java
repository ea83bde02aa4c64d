/*
 * Shows one colleague's details in a fragment and offers block/unblock and add-to-group actions
 * through the toolbar menu and an action sheet. onCreate loads the colleague from the database
 * when the intent carries an ID, or else takes a serialized STColleague from the intent. The three
 * fields mColleague, mColleagueId and mColleagueUserId then hold the state that the menu, the
 * actions and the network callbacks all read. Action-sheet choices and refresh notices arrive over
 * the fragment bus. Blocking passes through a confirm dialog, a network request and a sync, and
 * adding to a group goes through GroupPickerActivity and onActivityResult.
 */
package com.melsanex.stm.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusActionSheetAction;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqAddMembersToGroup;
import com.melsanex.stm.io.net.colleagues.NetReqSetBlockedStatus;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STSimpleActionSheet;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.ui.fragment.ColleagueDetailFragment;
import com.melsanex.stm.ui.fragment.PendingCollInfoFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

public class ColleagueDetailsActivity  extends STBaseFragmentActivity implements ErrorHandlerCallbacks{

    /**
     * Request code for the GroupPickerActivity launch; onActivityResult matches it to recognise
     * the returned group.
     */
    private static final int REQUEST_CODE_PICK_GROUP = 49374;

    /**
     * Value of getBlocked() that means the current user has blocked this colleague; every block or
     * unblock decision compares against it.
     */
    private static final int BLOCKED_STATUS = 1;

    /**
     * Tag given to the action sheet; the bus receiver acts only on selections carrying this tag.
     */
    private static final String COLLEAGUE_ACTIONS_TAG = "ColleagueInfoFragment.ColleagueActionsTag";

    private static final String BLOCK_COLLEAGUE_CONFIRM_TAG = "ColleagueInfoFragment.BlockColleagueConfirmTag";

    private ProgressDialog mProgress;
    /**
     * Colleague row ID. -1 means the intent carried no ID, so the colleague must come as a
     * serialized object instead.
     */
    private int mColleagueId = -1;


    /**
     * Colleague's user ID. onResume reloads only when this is not -1.
     */
    private int mColleagueUserId = -1;
    private STColleague mColleague = null;
    /**
     * Set by a "retry" alert so that the next onResume reloads the colleague from the database.
     */
    private boolean reloadColleague = false;
    /**
     * Pending colleagues are looked up by _id and shown in PendingCollInfoFragment; all others are
     * looked up by USER_ID and shown in ColleagueDetailFragment.
     */
    private boolean isPendingColleague = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle xtras = this.getIntent().getExtras();
		if(xtras != null){
			isPendingColleague = xtras.getBoolean("isPendingColleague", false);
			boolean fromNotification = xtras.getBoolean("fromNotifsFlag", false);
            if (fromNotification) {
                EPOCLogger.d("GCM", "In Conversation Detail, started from Notification");
                // A launch from a notification clears the stored pending-colleague notifications.
                STAppControl.getInstance().getPreferenceManager().clearPendingCollNotifs();
            }
		}

        mColleagueId = this.getIntent().getIntExtra("xtraColleagueId", -1);
        EPOCLogger.d("GCM", "In Conversation Detail, starting with following Colleague Id: " + mColleagueId);

        setContentView(R.layout.act_coll_details);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        // With an ID the colleague is read from the database. Without one, the whole STColleague
        // must be in the "COLLEAGUES" extra.
        if (mColleagueId != -1) {

            if(isPendingColleague){
                this.showColleagueFromId(mColleagueId);

            } else {
                // if in DB, then the ID is NOT the User ID. Need to Derive Over
                mColleagueUserId = userIdFromColleagueId(mColleagueId);
                // If no row matched or the query threw, this passes -1, setupColleague then finds
                // nothing, and mColleague stays null.
                this.showColleagueFromId(mColleagueUserId);
            }
        } else {
            mColleague = (STColleague) this.getIntent().getSerializableExtra("COLLEAGUES");
            this.showColleagueFragment();
        }

        setupBus();
    }

    /**
     * Maps a colleague row _id to the user ID stored in the first matching row. Returns -1 when no
     * row matches. It also returns -1 when the query throws, after sending the database error and
     * a corruption message bundle to handleError.
     */
    private int userIdFromColleagueId(int collId) {
        STDataManager dm = STAppControl.getInstance().getDatabase();
        String whereClause = DataManager.buildWhereClauseForColumn("_id", String.valueOf(collId));
        int userID = -1;

        try {
            ArrayList<STColleague> colleagues = dm.getColleagues(whereClause, null);
            if ((colleagues != null) && (!colleagues.isEmpty())) {
                userID = colleagues.get(0).getUserId();
            }
        } catch (EPOCDBException e) {
            EPOCLogger.e("database","There was a db exception IN ColleagueDetailsActivity setupColleague exception catch!!!", e);
            Bundle bundle = new Bundle();
            bundle.putString(this.getString(R.string.db_corruption_error_key), this.getString(R.string.db_corruption_error_colleague));
            handleError(new STError(DBErrorHandler.errorCodeForDBException(e), ""), bundle);
        }

        return userID;
    }

    /**
     * mColleague must be loaded before the fragment is built from it, so the order of these two
     * calls matters.
     */
    private void showColleagueFromId(int collId){
        setupColleague(collId);
        showColleagueFragment();
    }

    /**
     * Uses replace rather than add, so calling this again on a reload swaps in a fresh fragment
     * built from the current mColleague, which may be null.
     */
    private void showColleagueFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        STBaseFragment frag = null;
        if(isPendingColleague){
			this.setTitle(R.string.back);
            frag = PendingCollInfoFragment.newInstance(mColleague);
        } else {
            Log.e("COLLEAGUE DETAIL>>>", ""+mColleague);
            frag = ColleagueDetailFragment.newInstance(mColleague);
        }

        if (frag != null) {
            ft.replace(R.id.colleague_info_frag_container, frag);
            ft.commit();
        }
    }


	@Override
    public void onResume() {
        super.onResume();

        // Reloads only after a retry alert and once a user ID is known; pending colleagues reload
        // by row ID and the rest by user ID. Otherwise any open block progress dialog is
        // dismissed.
        if (reloadColleague && mColleagueUserId != -1) {
            reloadColleague = false;
            showColleagueFromId(isPendingColleague ? mColleagueId : mColleagueUserId);
        } else {
            this.showProgress(false);
        }
    }




    /**
     * Queries by _id for pending colleagues and by USER_ID otherwise. On a match, the first row
     * overwrites all three identity fields; with no match or an error, they keep their earlier
     * values.
     */
    private void setupColleague(int collId) {

        STDataManager dm = STAppControl.getInstance().getDatabase();

        String whereClause = null;
        if(isPendingColleague){
            whereClause = DataManager.buildWhereClauseForColumn("_id", String.valueOf(collId));
        } else {
            whereClause = DataManager.buildWhereClauseForColumn("USER_ID", String.valueOf(collId));
        }

        try {
            ArrayList<STColleague> colleagues = dm.getColleagues(whereClause, null);
            if ((colleagues != null) && (!colleagues.isEmpty())) {
                mColleague = colleagues.get(0);
                mColleagueUserId = mColleague.getUserId();
                mColleagueId = mColleague.getId();
            }
        } catch (EPOCDBException e) {
            EPOCLogger.e("database","There was a db exception IN ColleagueDetailsActivity setupColleague exception catch!!!", e);
            Bundle bundle = new Bundle();
            bundle.putString(this.getString(R.string.db_corruption_error_key), this.getString(R.string.db_corruption_error_colleague));
            handleError(new STError(DBErrorHandler.errorCodeForDBException(e), ""), bundle);
        }

        // Refresh the menu - this will enable/disable some items as necessary
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            invalidateOptionsMenu();
        }
    }


    /**
     * Overflow is hidden for pending colleagues and for non-colleagues (isColleague 0). When
     * blocked, only the unblock item shows. When not blocked by the colleague, overflow is enabled
     * only if the colleague is unblocked and AVAILABLE.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs on every menu rebuild, so listeners for "colleagueBlockUnblockUpdater" receive the
        // latest colleague after each invalidateOptionsMenu.
        updateColleguageInfoFragment();
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_coll_details, menu);

        MenuItem overflowItem = menu.findItem(R.id.overflow);
        MenuItem menuItem = menu.findItem(R.id.unblock);

        if (isPendingColleague) {
            overflowItem.setVisible(false);
        } else {
            overflowItem.setVisible(true);
        }

        // The unblock item starts hidden; only the blocked branch below shows it.
        menuItem.setVisible(false);
        if (mColleague != null) {
            if (mColleague.getIsColleague() == 0) {
                // Disable any possible actions
            	overflowItem.setVisible(false);
            } else if (mColleague.getBlocked() == BLOCKED_STATUS) {

				menuItem.setVisible(true);
				// The unblock item uses a custom action view, so its taps reach this listener and
				// not onOptionsItemSelected.
				menuItem.getActionView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmBlockUnblockUser();
					}
				});
				overflowItem.setVisible(false);

			} else if (mColleague.getBlockedByColleague() == 0) {

				// Example: blocked 0 but availability not AVAILABLE leaves the overflow visible
				// but disabled.
				if (mColleague.getBlocked() != 0 || mColleague.getAvailableState() != STDataConstants.AVAILABILITY_STATE_AVAILABLE) {
					overflowItem.setEnabled(false);
				} else {
					overflowItem.setEnabled(true);
				}
            }
        }

        return true;
    }

    private void updateColleguageInfoFragment() {
		Intent intent = new Intent("colleagueBlockUnblockUpdater");
		intent.putExtra("COLLEAGUES", mColleague);
		STMUtil.sendBroadcast(intent);

    }

    /**
     * Up closes the screen, and the overflow item opens the action sheet; false is returned in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        case R.id.overflow:
            showOverflowPopUp();
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * True when any enterprise ID of the colleague's user is a key in the current user's
     * enterprise info. A null colleague, a null or empty list, or a lookup exception all give
     * false.
     */
    private boolean isSameEnterprise() {

        boolean same = false;
        try {
            if (mColleague != null) {
                STDataManager dm = STAppControl.getInstance().getDatabase();
                ArrayList<Integer>  entIds = dm.getEnterpriseIdsForUserId(mColleague.getUserId());
                if (entIds != null && !entIds.isEmpty()) {
                    for (Integer entId : entIds) {
                        if (STUser.getCurrentUser().getEnterpriseInfo().containsKey(entId)) {
                            same = true;
                            break;
                        }
                    }
                }
            }
        } catch (EPOCException e) {
            EPOCLogger.e("ColleagueDetails: failed getting enterprises for " + (mColleague != null ? mColleague.getUserId() : null), e);
        }

        return same;
    }

    /**
     * Options are string resource IDs, which handleColleagueAction switches on. Blocked gives only
     * Unblock, and blocked-by-colleague (1) gives only Block. Otherwise Add to group comes first,
     * with Block added only for a colleague from another enterprise while the current user is in a
     * community enterprise: numLongs 2 gives {add, block}.
     */
    private void showOverflowPopUp() {


        if (mColleague != null) {
        	long[] options;
            if (mColleague.getBlocked() == BLOCKED_STATUS) {
                options = new long[]{R.string.unblock};
            } else if (mColleague.getBlockedByColleague() == 1) {
                options = new long[]{R.string.block_button_block};
            } else {
	            int numLongs = 1;
	            if (!isSameEnterprise() && STUser.getCurrentUser().isCommunityEnterprise()) {
	                numLongs = 2;
	            }
	
	            options = new long[numLongs];
	            options[0] = R.string.group_add_members_button;
	
	            if (numLongs == 2) {
	                options[1] = R.string.block_button_block;
	            }
            }

            STSimpleActionSheet.newInstance(COLLEAGUE_ACTIONS_TAG, options)
                    .show(this.getSupportFragmentManager(), COLLEAGUE_ACTIONS_TAG);
        }
    }

    /**
     * The long ID is cast back to the int resource ID. Block and unblock share one confirmation,
     * which reads the current state to decide the direction.
     */
    private void handleColleagueAction(long actionId) {
        final int action = (int) actionId;

        switch(action) {
        case R.string.unblock:
        case R.string.block_button_block:
            confirmBlockUnblockUser();
            break;

        case R.string.group_add_members_button:
            Intent pickGroupIntent = new Intent(ColleagueDetailsActivity.this, GroupPickerActivity.class);
            Bundle b = new Bundle();

            ArrayList<Integer> list;
            if (mColleague != null) {
                list = new ArrayList<Integer>();
                list.add(mColleague.getUserId());
                b.putIntegerArrayList("InitialMembersList", list);
                pickGroupIntent.putExtra("data", b);
            }

            // With a null colleague the picker still starts, but without the "data" bundle.
            startActivityForResult(pickGroupIntent, REQUEST_CODE_PICK_GROUP);
            break;
        }
    }


    @Override
	public boolean handleError(STError error, Object callbackData) {
		return false;
	}

	@Override
	public void onPreHandleError(int errorCode, Object callbackData) {

	}

	@Override
	public void onPostHandleError(int errorCode, Object callbackData) {

    }
    /**
     * Passing true creates an indeterminate dialog unless the activity is finishing. Passing false
     * dismisses and clears it only while it is showing and the activity is active.
     */
    private void showProgress(boolean show) {
        if (show && !isFinishing()) {
            mProgress = ProgressDialog.show(this, "", this.getString(R.string.block_progress_txt), true);

            mProgress.show();
        } else if (mProgress != null && mProgress.isShowing() && isActive()){
            mProgress.dismiss();
            mProgress = null;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only a successful pick that returns a groupId other than -1 sends the add request.
        if ( (resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_PICK_GROUP)) {

             if (data != null) {
                 int id = data.getIntExtra("groupId", -1);
                 if (id != -1) {

                     addToGroup(id);
                 }
             }
        }


    }

    /**
     * Registers two receivers. One forwards action-sheet selections tagged COLLEAGUE_ACTIONS_TAG.
     * The other reloads the colleague on any STBusNotify, keyed the same way as in onResume, and
     * refreshes the menu.
     */
    private void setupBus() {
        getFragmentBus().register(new STBusActionSheetAction(), new STBusReceiver(this) {
            @Override
            public Object onReceive(Object object) {
                STBusActionSheetAction busData = (STBusActionSheetAction) object;

                String tag = busData.getTag();

                if (tag.equals(COLLEAGUE_ACTIONS_TAG)) {

                    long actionId = busData.getActionId();
                    handleColleagueAction(actionId);
                }

                return null;
            }

        });

        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object object) {

            if (mColleague != null) {
              setupColleague(isPendingColleague ? mColleague.getId() : mColleague.getUserId());

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    invalidateOptionsMenu();
                }
            }
            return null;
        }

        });
    }

    /**
     * Logs the tap, then shows an OK/Cancel dialog whose title and text follow the current block
     * state; OK runs blockUnblockUser and logs which button it stood for.
     */
    private void confirmBlockUnblockUser() {
        if (mColleague != null) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueInfoView, CLConstants.CLControl.BlockStatusButton, String.valueOf(mColleague.getUserId()), "Id");

			String action = (mColleague.getBlocked() == BLOCKED_STATUS) ?
				getString(R.string.colleague_unblock_text) : getString(R.string.colleague_block_text);

			String title = getString(R.string.colleague_block_title);
			if (mColleague.getBlocked() == BLOCKED_STATUS) {
				title = getString(R.string.colleague_unblock_title);
			}

		    STAlertDialog alert = new STAlertDialog.Builder(this)
		            .addPositiveButton(R.string.ok)
					.addNegativeButton(R.string.cancel)
		            .addText(action)
					.addTitle(title)
		            .create();
		    alert.setPositiveButtonListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View v) {
		            blockUnblockUser();

					if (mColleague.getBlocked() == BLOCKED_STATUS) {
						STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueBlockStatusPopupView, CLConstants.CLControl.UnblockButton);
					} else {
						STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueBlockStatusPopupView, CLConstants.CLControl.BlockButton);
					}


		        }
		    });

            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMColleagueBlockStatusPopupView, String.valueOf(mColleague.getUserId()), "Id");

		    alert.show(this.getSupportFragmentManager(), BLOCK_COLLEAGUE_CONFIRM_TAG);
		} else {
		    EPOCLogger.e("ColleagueInfo: Colleague data is null.");
		}

		// This ID-less tracking call runs even when the colleague is null.
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueInfoView, CLConstants.CLControl.BlockStatusButton);
    }

    /**
     * Shows progress before the null check. It requests the opposite of the current state: blocked
     * (1) sends false, and any other value sends true. Both success and error dismiss the progress
     * dialog, and errors then go to handleError.
     */
    private void blockUnblockUser() {
    	showProgress(true);
        if (mColleague != null) {
            NetReqSetBlockedStatus request = new NetReqSetBlockedStatus(mColleague, !(mColleague.getBlocked() == BLOCKED_STATUS));

            request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object response) {
                    if (response == null && isActive()) {
                        showNetworkError();
                    }
					showProgress(false);
                    // A sync runs after every success, including one whose response was null.
                    STAppControl.getInstance().performSync(false, true, false);
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					showProgress(false);
					return ColleagueDetailsActivity.this.handleError(error, request);
				}
			});
            request.send();
        }

    }
    /**
     * Opens ConversationActivity with thread ID -1 and the colleague's user ID. The tap is tracked
     * even when the colleague is null.
     */
    private void startNewMessage() {
        Intent i = new Intent(this.getApplicationContext(), ConversationActivity.class);

		if (mColleague != null) {
			i.putExtra("xtraMmsgThreadId", -1);
			i.putExtra("xtraColleagueId", mColleague.getUserId());
			startActivity(i);
		}

        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueInfoView, CLConstants.CLControl.MessageButton);
    }

    /**
     * Sends a one-member add request for the picked group. On success, the group is read from the
     * local database for the toast name, and a read failure is only logged. onError returns true
     * after calling handleError.
     */
    private void addToGroup(final int id) {
        if (mColleague != null) {
            int userIds[] = new int[]{mColleague.getUserId()};
            NetReqAddMembersToGroup addMembersToGrpRequest = new NetReqAddMembersToGroup(id, userIds);
            addMembersToGrpRequest.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest request, Object response) {
                    try {
                        STGroup grp = STAppControl.getInstance().getDatabase().getGroup(id);
                        Toast.makeText(ColleagueDetailsActivity.this, "Added to group " + grp.getName(), Toast.LENGTH_SHORT).show();
                    } catch (EPOCException e) {
                        EPOCLogger.e("ColleagueDetailsActivity", "Couldn't read the group after adding a member", e);
                    }

                }

                @Override
                public boolean onError(NetworkRequest request, STError error) {
                    ColleagueDetailsActivity.this.handleError(error, request);
                    return true;
                }
            });

            addMembersToGrpRequest.send();
        }
    }



    /**
     * Only a "retry" alert, compared case-insensitively, matters; it marks the colleague for
     * reload at the next onResume.
     */
    @Override
    public void onAlertButton(String tag, int button, Object callbackData) {

		if (tag.equalsIgnoreCase("retry")) {
			reloadColleague = true;
		}
    }

    @Override
    protected void setupActionBar(int flags) {
    	super.setupActionBar(flags);

        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
    }
}
