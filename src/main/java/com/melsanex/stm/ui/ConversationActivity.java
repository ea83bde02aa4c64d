/*
 * Runs the screen for one message thread. Its top container holds either a new-conversation
 * fragment or a conversation fragment, the bottom holds a message body fragment, an overlay holds
 * a suggestions fragment, and a slide-down container holds conversation settings. Fragments talk
 * to the activity through the fragment bus; the receivers registered in onCreate react to thread
 * selection, send completion, settings toggles, unsubscribes and delete mode. The shared state is
 * the current thread id, the draft flag and the default colleague and group ids. It comes from
 * intent extras or saved state and is rewritten by jumpToThread. The flags isPaused and
 * mIsShuttingDown gate fragment transactions and mark-read requests, and a switch that arrives
 * while paused is held in needToJumpToThread until onResume.
 */
package com.melsanex.stm.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionUtils;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusConvSelected;
import com.melsanex.stm.bus.STBusDeleteCancelNotify;
import com.melsanex.stm.bus.STBusDeleteEnableNotify;
import com.melsanex.stm.bus.STBusHideKeyboard;
import com.melsanex.stm.bus.STBusOnImeUpdate;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSendComplete;
import com.melsanex.stm.bus.STBusShowConvSettings;
import com.melsanex.stm.bus.STBusShowSuggestions;
import com.melsanex.stm.bus.STBusUnsubscribed;
import com.melsanex.stm.bus.STBusUpdateTitle;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqMarkThreadRead;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.ui.fragment.ConvSettingsFragment;
import com.melsanex.stm.ui.fragment.ConversationFragment;
import com.melsanex.stm.ui.fragment.MsgBodyFragment;
import com.melsanex.stm.ui.fragment.NewConversationFragment;
import com.melsanex.stm.ui.fragment.SuggestionsFragment;
import com.melsanex.stm.util.STMUtil;

/**
 * Shows a message thread. Can display a ConversationFragment or NewConversationFragment
 * depending on intent values and currentThreadId.
 */
public class ConversationActivity extends STBaseFragmentActivity implements ErrorHandlerCallbacks,
        PermissionManager.ResultCallback {

    /**
     * Values for mCurrentFrag. onCreateOptionsMenu picks the menu resource by them, and
     * jumpToThread and showDrugOverlay set them.
     */
    private static final int NEW_CHAT_FRAG = 0;
    private static final int CONV_FRAG = 1;
    private static final int SUGG_FRAG = 2;

    /**
     * Tag for the MsgBodyFragment, so showMessageBody can find the existing instance and reuse it
     * instead of adding another.
     */
    private static final String MSG_BODY_TAG = "BOTTOM_FRAG";
    /**
     * Created lazily by setupSlidingMenu and null until a real thread is shown or state is
     * restored, which is why the settings receiver checks it for null.
     */
    private SlideDownMenu mMenu = null;

    private boolean mIsDraft = false;

    /**
     * -1 means unset. When the thread id is -1, jumpToThread seeds the new conversation with the
     * colleague id if it is set, otherwise with the group id.
     */
    private int mDefaultColleagueId = -1;
    private int mDefaultGroupId = -1;
    /**
     * -1 means a new conversation with no thread yet. Any other value selects the
     * ConversationFragment. It also forms the notification suppression key "STM_message:" + id.
     */
    private int mCurrentThreadId;
    private RefreshBroadcastReceiver mRefreshReceiver = null;
    /**
     * Set in onSaveInstanceState and cleared in onCreate and onResume. While it is true,
     * showMessageBody and SlideDownMenu.updateFragment skip their fragment transactions.
     */
    private boolean mIsShuttingDown = false;


    /**
     * Added to the first measured height difference to form the threshold. If the root first
     * measures 100 px shorter than its window, the threshold becomes 120, and the keyboard counts
     * as shown only when the difference exceeds 120.
     */
    private static final int SW_KEYBOARD_THRESHOLD_FUZZ = 20; // 20 pixels away from bottom before triggering keyboard show
    private boolean mIsKeyboardShown = false;
    /**
     * Static, so the threshold measured by the first instance is kept for later instances in the
     * same process. -1 means it has not been measured yet.
     */
    private static int mDefaultKeyboardThreshold = -1;
    /**
     * The settings item from the conversation menu, kept so the thread-selected receiver can
     * change its visibility without rebuilding the menu.
     */
    private MenuItem mMenuItem = null;

    /**
     * Assigned only when showMessageBody creates a new MsgBodyFragment. The cancel menu item uses
     * it to choose between a cancel confirmation and finishing.
     */
    private Fragment bottomFragment;
    /**
     * The fragment that gets permission-granted results. It is replaced by whichever
     * MsgBodyFragment or NewConversationFragment was created most recently.
     */
    private PermissionManager.ResultCallback permissionCallback;

    /**
     * True only when the current thread loads and reports itself as a support thread. A lookup
     * exception is logged and treated as false. The result hides the settings menu item.
     */
    private boolean isSupportThread(){
        STMessageThread thread = getCurrentMessageThread();
        if(thread != null){
            try {
                return thread.isSupportThread();
            } catch (EPOCException e) {
                EPOCLogger.e("Failed to get is SupportThread", e);
            }
        }
        return false;
    }

    /**
     * Returns the cached thread for mCurrentThreadId and reloads it when the id has changed; for
     * id -1 it returns null. A database failure is logged and passed to handleError with a
     * corruption message bundle, and leaves the result null.
     */
    private STMessageThread getCurrentMessageThread(){
        // drop the cached thread if it belongs to another thread id
        if(mCurrentMessageThread != null && mCurrentMessageThread.getThreadId() != mCurrentThreadId)
            mCurrentMessageThread = null;

        // again, if needed
        if(mCurrentMessageThread == null && mCurrentThreadId != -1) {
            // Drafts skip the pagination manager and are read from the database even when the
            // toggle is on.
            if (!mIsDraft && STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION"))
                mCurrentMessageThread = STAppControl.getChatThreadListManagerInstance().getThreadByThreadId(mCurrentThreadId);
            else {
                STDataManager db = STAppControl.getInstance().getDatabase();
                try {
                    mCurrentMessageThread = db.getMessageThread(mCurrentThreadId);
                } catch (EPOCDBException e) {
                    EPOCLogger.e("database", "Failed to get is current thread", e);
                    Bundle errorOptions = new Bundle();
                    errorOptions.putString(getResources().getString(R.string.db_corruption_error_key), getString(R.string.db_corruption_error_chat));
                    handleError(new STError(DBErrorHandler.errorCodeForDBException(e), ""), errorOptions);
                }
            }
        }
        return mCurrentMessageThread;
    }

    /**
     * Writes the static threshold shared by every instance. The layout listener calls it once,
     * when the value is still -1.
     */
    public static void setDefaultKeyboardThreshold(int t){
        mDefaultKeyboardThreshold = t;
    }

    /**
     * Creates either a ConversationFragment or NewConversationFragment depending on the thread id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsShuttingDown = false;
		// Receivers are registered before any fragment is added below, so events sent by those
		// fragments are delivered.
		setupBus();

        // Listens for "messageThreadDataRefresh" on the application context's
        // LocalBroadcastManager. onDestroy unregisters it.
        mRefreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter ivFilter = new IntentFilter(
                "messageThreadDataRefresh");

        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                .registerReceiver(mRefreshReceiver, ivFilter);
        setContentView(R.layout.act_conversation);

        setupActionBar(TOOLBAR_TYPE_NORMAL);

        // Must follow setContentView, because it looks up the root view by id and attaches nothing
        // if the view is not found.
        setupSoftKeyboardObserver();


        Bundle extras = null;

        // Starts with the suggestions overlay hidden, which re-enables the settings button, resets
        // mCurrentFrag and sends a title update.
        showDrugOverlay(false, 0);
        extras = getIntent().getExtras();


		// When opened from a push notification, clears stored message notifications and cancels
		// both message notification ids.
		if(extras != null && extras.getBoolean("fromNotifsFlag", false)){
			
			STAppControl.getInstance().getPreferenceManager().clearMsgNotifications();
			// dismiss all message notifications since the user is opening a thread from the push notif
			NotificationManager notifManager = (NotificationManager) 
                getSystemService(Context.NOTIFICATION_SERVICE);
            	notifManager.cancel(STMUtil.NOTIF_NEW_ID);
            	notifManager.cancel(STMUtil.NOTIF_ADD_ID);
		}


        // First launch, so the thread comes from the extras. A missing "xtraMmsgThreadId" yields 0
        // from getInt, not -1, while the colleague and group ids default to -1.
        if (savedInstanceState == null) {
            if (extras != null) {
                mIsDraft = extras.getBoolean("mIsDraft");
                mCurrentThreadId = extras.getInt("xtraMmsgThreadId");
                mDefaultColleagueId = extras.getInt("xtraColleagueId", -1);
                mDefaultGroupId = extras.getInt("xtraGroupId", -1);
            }

            mCurrentMessageThread = getCurrentMessageThread();
            // Shows the thread and adds the matching top fragment.
            jumpToThread(mCurrentThreadId, mIsDraft, mDefaultColleagueId, mDefaultGroupId);
        } else {
            // On recreation the draft flag is read from the saved bundle.
            mIsDraft = savedInstanceState.getBoolean("mIsDraft");
            // On recreation no top-fragment transaction is made here; the fragments are the ones
            // restored with the saved state.
            mCurrentThreadId = savedInstanceState.getInt("mCurrentThreadId");

            mCurrentMessageThread = getCurrentMessageThread();

            mDefaultColleagueId = savedInstanceState.getInt("mDefaultColleagueId");
            mDefaultGroupId = savedInstanceState.getInt("mDefaultGroupId");
            // Recreates only the menu holder so receivers and back handling find it non-null. Its
            // isShowing starts false, so a settings panel that was open is tracked as closed.
            setupSlidingMenu();
        }
    }
    @Override
    protected void setupActionBar(int option) {
        super.setupActionBar(option);
        // Every toolbar setup turns the up arrow on. onCreateOptionsMenu switches it off again for
        // a new conversation.
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the receiver is nulled after unregistering.
        if (mRefreshReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                    .unregisterReceiver(mRefreshReceiver);
        }
        mRefreshReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isPaused lets bus events act at once instead of being deferred.
        isPaused = false;
        mIsShuttingDown = false;
        // Suppresses notifications for the shown thread while it is visible; onStop lifts the
        // suppression.
        STAppControl.getInstance().setNotificationSuppressed("STM_message:" + mCurrentThreadId, true);

        // Marks the thread read once per selection or data refresh. Both paths reset isMarkedRead.
        if (!isMarkedRead && mCurrentThreadId != -1){
            markRead();
        }
        // Replays a switch that was deferred while paused by STBusSendComplete, or requested by
        // the retry alert.
        if (needToJumpToThread && isActive()){
            jumpToThread(mCurrentThreadId, mIsDraft, mDefaultColleagueId, mDefaultGroupId);
            needToJumpToThread = false;
        }
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The body stays hidden while the settings panel is open; otherwise thread state decides
        // its visibility.
        if(mMenu != null && mMenu.isMenuShowing()){
            showMessageBody(false);
        }
        else {
            showMessageBody();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lifts the suppression set in onResume and jumpToThread, so notifications for this thread
        // show while the screen is not visible.
        STAppControl.getInstance().setNotificationSuppressed("STM_message:" + mCurrentThreadId, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four keys are read back in onCreate when savedInstanceState is non-null.
        outState.putBoolean("mIsDraft", mIsDraft);
        outState.putInt("mCurrentThreadId", mCurrentThreadId);
        outState.putInt("mDefaultColleagueId", mDefaultColleagueId);
        outState.putInt("mDefaultGroupId", mDefaultGroupId);

        // From here until onResume, fragment transactions through showMessageBody and
        // updateFragment are skipped.
        mIsShuttingDown = true;
    }

    /**
	 * Sets up the fragment bus listeners
	 */
	private void setupBus(){
        // A null filter text means a show or hide request for the overlay. Events that carry
        // filter text are ignored here.
        getFragmentBus().register(new STBusShowSuggestions(), new STBusReceiver(){
            @Override
            public Object onReceive(Object event) {
                STBusShowSuggestions eventData = (STBusShowSuggestions) event;
				// event.getFilterText() == null means we want to show/hide the fragment
				if(eventData.getFilterText() == null){
                    showDrugOverlay(eventData.shouldShow(), eventData.getMode());
				}
				return null;
            }
        });

        // A fragment selected a thread. The activity adopts its id and draft flag and disables
        // settings for drafts. It resets the read state and marks the thread read now if resumed,
        // then rebuilds the settings fragment for that thread.
        getFragmentBus().register(new STBusConvSelected(), new STBusReceiver(){


			@Override
			public Object onReceive(Object event) {


				
				STBusConvSelected e = (STBusConvSelected) event;
				
				mCurrentThreadId = e.getThread().getThreadId();

				mIsDraft = e.getThread().isDraft();
				convSettingsButtonEnabled(!mIsDraft);
                isMarkedRead = false;

				showMessageBody();
				if (!isPaused) {
					markRead();
				}
				// The holder must exist before setupSlidingMenuFragment, which calls into mMenu
				// without a null check.
				setupSlidingMenu();
				setupSlidingMenuFragment();

                // The item exists only after the conversation menu has been inflated, hence the
                // null check.
                if(mMenuItem != null) mMenuItem.setVisible(mCurrentThreadId != -1 && !isSupportThread());
				return null;
			}
        	
        });
        
        // After a send, switches to the target thread when its id or draft flag differs from the
        // shown one. For example, a send from a new conversation (id -1) that lands in thread 42
        // calls jumpToThread(42, ...) with no default ids.
        getFragmentBus().register(new STBusSendComplete(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {
				STBusSendComplete ev = (STBusSendComplete)event;
				if (!isPaused) {
					// only switch when we're not already on the right thread
					if (ev.getThreadId() != mCurrentThreadId || ev.isDraft() != mIsDraft) {
						jumpToThread(ev.getThreadId(), ev.isDraft(), -1, -1);
					}
				} else {
					// we're paused, so stash the new thread ID and send it to a fragment as soon is we're resumed
					mIsDraft = ev.isDraft();
					mCurrentThreadId = ev.getThreadId();
					mDefaultColleagueId = -1;
					mDefaultGroupId = -1;
					
					needToJumpToThread = true;
				}
				return null;
			}

        });

        // Ignored when there is no menu holder or the thread is a draft, so drafts never open
        // settings.
        getFragmentBus().register(new STBusShowConvSettings(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {

				if (mMenu == null || mIsDraft)
					return null;
				if (((STBusShowConvSettings) event).getShown()) {
					mMenu.showMenu();
				} else {
					if (mMenu.isMenuShowing())
						mMenu.toggle();
				}
				return null;
			}

        });

        getFragmentBus().register(new STBusUnsubscribed(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {
				// An unsubscribed thread hides the body, and a resubscribed one shows it.
				showMessageBody(! ((STBusUnsubscribed)event).getIsUnsubscribed());

                // With pagination on, requests the first page of the thread list again.
                if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")){
                    // refresh chat pagination repo
                    STAppControl.getChatThreadListManagerInstance().getThreadListReq(1, null);
                }
				return null;
			}

        });


        // Delete mode started, so settings are disabled until it ends or is cancelled.
        getFragmentBus().register(new STBusDeleteEnableNotify(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {
                convSettingsButtonEnabled(false);
				return null;
			}

        });
		
        // Delete cancelled: settings are re-enabled and, with pagination on, the thread ids
        // carried by the event go to deleteThreadsWithIds.
        getFragmentBus().register(new STBusDeleteCancelNotify(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {

                convSettingsButtonEnabled(true);
                if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {
                    // On cancel of delete, remove stored ids to delete from repo
                    STBusDeleteCancelNotify e = (STBusDeleteCancelNotify) event;
                    STAppControl.getChatThreadListManagerInstance().deleteThreadsWithIds(e.getThreadIds());
                }

				return null;
			}

        });
	}

    /**
     * New conversations (-1) and drafts show the body. Other threads show it only when they are
     * not unsubscribed and have subscribed participants. If the thread fails to load, visibility
     * is left as it is.
     */
    private void showMessageBody() {
        if (mCurrentThreadId != -1) {
            mCurrentMessageThread = getCurrentMessageThread();
            if (mCurrentMessageThread != null) {
                if (mCurrentMessageThread.isDraft()) {
                    showMessageBody(true);
                } else {
                    boolean isUnsubscribedThread = mCurrentMessageThread.isUnsubscribed();
                    boolean isSubscribedThread = mCurrentMessageThread.hasSubscribedParticipants();

                    if (!isUnsubscribedThread && isSubscribedThread) {
                        showMessageBody(true);
                    } else {
                        showMessageBody(false);
                    }
                }
            }
        } else {
            showMessageBody(true);
        }
    }

    /**
     * Starts true so that events before the first onResume are deferred and no mark-read request
     * is sent.
     */
    private boolean isPaused = true;
	private boolean isMarkedRead = false;
	
	/**
	 * Set while paused by a send completion or by the retry alert; cleared after onResume jumps.
	 */
	private boolean needToJumpToThread = false;
    /**
     * False while suggestions are shown, during delete mode and for drafts. It becomes the enabled
     * state of the settings menu item.
     */
    private boolean convSettingsButtonEnabled = true;

    private STMessageThread mCurrentMessageThread = null;

    /**
     * Starts at 0, the NEW_CHAT_FRAG value.
     */
    private int mCurrentFrag = 0;
	/**
	 * Sets up/resuses the MsgBodyFragment in the bottom of the screen. If value is true, set to
	 * visible. Else, set to invisible.
	 * @param value whether bottom fragment is visible or not
	 */
    private void showMessageBody(boolean value) {
		// Skipped while shutting down or inactive, so no transaction is committed then.
		if (mIsShuttingDown || !isActive())
			return;
		FragmentManager mgr = getSupportFragmentManager();
		Fragment f = mgr.findFragmentByTag(MSG_BODY_TAG);
        FragmentTransaction txn = mgr.beginTransaction();
        // An existing fragment is only shown or hidden, and it keeps the thread id it was created
        // with. With no fragment and value false, an empty transaction is committed.
        if (f != null) {
			if (!value)
				txn.hide(f);
			else
				txn.show(f);
        } else {
			if (value) {

                // Created only when showing, for the current thread and draft flag.
                bottomFragment = MsgBodyFragment.newInstance(mCurrentThreadId, mIsDraft);
                f = bottomFragment;
				permissionCallback = (MsgBodyFragment) f;
                txn.replace(R.id.conversation_bottomfrag, f, MSG_BODY_TAG);
			}
        }

        txn.commit();
    }

    /**
     * Removes the fragment in top_frag and replaces it with either NewConversationFragment
     * or ConversationFragment depending on the argument threadId.
     * @param threadId thread to show, or -1 for a new conversation
     * @param isDraft whether the thread is a draft
     */
    private void jumpToThread(int threadId, boolean isDraft, int colleagueId, int groupId) {
        // Callers are onCreate, onResume and the send-complete receiver. A threadId of -1 opens a
        // new conversation.
        EPOCLogger.d("JUMP TO " + (isDraft ? "draft" : "") + " THREAD: " + threadId);
        FragmentTransaction t;
        Fragment fragment;
        
        // set notification suppression based on current thread (one getting suppressed) and 
        // the thread that was just opened
        STAppControl.getInstance().setNotificationSuppressed(
        													 "STM_message:" + mCurrentThreadId, false);
        STAppControl.getInstance().setNotificationSuppressed(
        													 "STM_message:" + threadId, true);
        // Fields are assigned before showMessageBody, which reads them.
        mCurrentThreadId = threadId;
        mIsDraft = isDraft;
        mDefaultColleagueId = colleagueId;
        mDefaultGroupId = groupId;

        showMessageBody();

        // New conversation: seeded with the colleague id when set, otherwise with the group id,
        // which may still be -1.
        if (mCurrentThreadId == -1) {
            if (mDefaultColleagueId != -1) {
                fragment = NewConversationFragment.newInstance(mDefaultColleagueId, false);
            } else {
                fragment = NewConversationFragment.newInstance(mDefaultGroupId, true);
            }
			// A new conversation fragment takes over permission results.
			permissionCallback = (NewConversationFragment) fragment;
			mCurrentFrag = NEW_CHAT_FRAG;
        } else {
            setupSlidingMenu();
            fragment = ConversationFragment.newInstance(mCurrentThreadId, mIsDraft);

            mCurrentFrag = CONV_FRAG;
			// Drafts open with the settings button disabled.
			convSettingsButtonEnabled(!mIsDraft);
        }

        t = getSupportFragmentManager().beginTransaction();
        // Made visible before the replace, since the container may have been left hidden.
        findViewById(R.id.conversation_topfrag).setVisibility(View.VISIBLE);
        t.replace(R.id.conversation_topfrag, fragment);
        t.commit();

        if(mCurrentThreadId != -1){
            setupSlidingMenu();
        }

        // Rebuilds the menu from the mCurrentFrag value set above.
        supportInvalidateOptionsMenu();

    }


    /**
     * Idempotent. An existing holder and its showing state are kept.
     */
    private void setupSlidingMenu() {
        if (mMenu == null) {
            mMenu = new SlideDownMenu();
        }
    }

    /**
     * Needs mMenu to be non-null, so setupSlidingMenu must run first. It replaces the settings
     * fragment with one for the current thread, and a tap on the container toggles the panel and
     * rechecks the body's visibility.
     */
    private void setupSlidingMenuFragment() {
        if (mIsShuttingDown)
            return;
        mMenu.updateFragment(mCurrentThreadId, R.id.conv_settings_frag_container);
        View menuButton = findViewById(R.id.conv_settings_frag_container);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mMenu.toggle();
                    showMessageBody();
                }
            });
        }
    }

    /**
     * Inflates the options menu for the currently shown fragment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // mCurrentFrag comes from jumpToThread or showDrugOverlay; the suggestions overlay gets a
        // close-button menu.
        switch (mCurrentFrag){
            case NEW_CHAT_FRAG:
                menuInflater.inflate(R.menu.menu_newmsg, menu);
                getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
                break;
            case CONV_FRAG:
                menuInflater.inflate(R.menu.menu_msg_list, menu);
                mMenuItem = menu.findItem(R.id.msglist_settings_menu);
                // Shown only for a real thread that is not a support thread, and enabled according
                // to convSettingsButtonEnabled.
                mMenuItem.setVisible(mCurrentThreadId != -1 && !isSupportThread());
                mMenuItem.setEnabled(convSettingsButtonEnabled);
                getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
                break;
            case SUGG_FRAG:
                menuInflater.inflate(R.menu.menu_x_button, menu);
                getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // With a real thread, back first closes an open settings panel and only then defaults to
        // the superclass.
        if (mCurrentThreadId != -1) {
            if (mMenu.isMenuShowing()) {
                mMenu.toggle();
                showMessageBody();
            } else {
                super.onBackPressed();
            }
        } else {
            // For a new conversation, back is handed to the fragments over the bus, and the
            // activity does not finish itself here.
            getFragmentBus().send(new STBusBackPressed());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Exit, and cancel with a body fragment present, break out of the switch and broadcast
            // "closeSuggestionsFragment".
            case R.id.exit:
                break;
            case R.id.menu_newmsg_cancel:
				// With a body fragment present, the keyboard is hidden and the fragment asks for
				// confirmation. Without one, the activity just finishes.
				if (bottomFragment != null) {
					STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
					((MsgBodyFragment) bottomFragment).showCancelConfirmation();
				} else {
					finish();
					return true;
				}
                break;
            case R.id.msglist_settings_menu:

                // Rebuilds the settings fragment before toggling so the panel reflects the current
                // thread.
                mMenu.updateFragment(mCurrentThreadId, R.id.conv_settings_frag_container);
                mMenu.toggle();
                // Opening the panel hides the body and tracks the button press and the settings
                // view; closing it lets thread state decide.
                if(mMenu.isMenuShowing()) {
                    showMessageBody(false);
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                            CLConstants.CLView.STMConversationView,
                            CLConstants.CLControl.ConversationSettingsButton);
                    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(
                            CLConstants.CLView.STMConversationsSettingsView);
                }
                else {
                    showMessageBody();
                }

                getFragmentBus().send(new STBusHideKeyboard());


                return true;
            default:
                return false;
        }
        STMUtil.sendBroadcast(new Intent("closeSuggestionsFragment"));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs when thread data changes. It resets the read state so the next markRead sends again,
     * and sends now if resumed.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            EPOCLogger.v( this.getClass().getName() + ": Thread update.");
			// the thread data changed, so mark it read again
			isMarkedRead = false;
			if (!isPaused)
				markRead();

        }
    }

	/**
	 * Mark as read.
	 */
    private void markRead(){
		// Clearing the cache forces a reload, so the unread state reflects the latest data.
		mCurrentMessageThread = null;
		mCurrentMessageThread = getCurrentMessageThread();
		// don't do anything for drafts, since server won't know anything about these messages
		if (mCurrentMessageThread != null && mCurrentMessageThread.isDraft()) {
			isMarkedRead = true;
			return;
		}
    	
        if(STAppControl.getInstance().getDatabase() != null && mCurrentMessageThread != null) {
            // A thread with no subscribed participants hides the body.
            if (mCurrentThreadId != -1 && !mCurrentMessageThread.hasSubscribedParticipants()) {
                //if the current thread has unsubscribed participants
                showMessageBody(false);
            }

            // Only unread threads send a request, with the last message id. isMarkedRead is set
            // when the request is sent, not when it answers.
            if (mCurrentThreadId != -1 && mCurrentMessageThread.isUnread()) {
                int lastMessageId = mCurrentMessageThread.getLastMessageId();
                NetReqMarkThreadRead nr =
                        new NetReqMarkThreadRead(mCurrentThreadId, lastMessageId);
                nr.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                    @Override
                    public void onSuccess(NetworkRequest request, Object response) {
                        // A non-null response is logged as an error code. onError returns true for
                        // every error.
                        if (response != null) {
                            EPOCLogger.e("Error code: " + ((Integer) response).intValue());
                        }
                    }

                    @Override
                    public boolean onError(NetworkRequest request, STError error) {
                        return true;
                    }
                });

                nr.send();
                isMarkedRead = true;
            }
        }
    }

    private void setupSoftKeyboardObserver() {
        final View activityRootView = findViewById(R.id.root);
        if(activityRootView != null){
            activityRootView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The root's height subtracted from its window's height; this
                                    // grows when the soft keyboard shrinks the layout.
                                    int heightDiff =
                                            activityRootView.getRootView().getHeight() -
                                                    activityRootView.getHeight();

                                    // if it's the first checking and we don't have a default keyboard
                                    // threshold set, then set it to the current values
                                    if (mDefaultKeyboardThreshold == -1) {
                                        setDefaultKeyboardThreshold(heightDiff + SW_KEYBOARD_THRESHOLD_FUZZ);
                                        EPOCLogger.d("ConversationActivity, threshold="+mDefaultKeyboardThreshold);
                                    }

                                    boolean wasShown = mIsKeyboardShown;

                                    // keyboard is shown when the view height is larger than the
                                    // default keep keyboard open threshold + fuzz
                                    mIsKeyboardShown = (heightDiff > mDefaultKeyboardThreshold);

                                    // Only changes are sent, so fragments get one event per
                                    // keyboard show or hide.
                                    if (wasShown != mIsKeyboardShown) {
                                        getFragmentBus().send(
                                                new STBusOnImeUpdate(mIsKeyboardShown));
                                    }
                                }
                            });
        }
    }

    /**
     * Showing replaces the overlay with a SuggestionsFragment for the mode; mode 1 sets the drugs
     * title and any other mode the qt title. Hiding makes the overlay GONE and asks fragments to
     * restore the title.
     */
    private void showDrugOverlay(boolean show, int mode) {
        if (show) {
			convSettingsButtonEnabled = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fr = SuggestionsFragment.newInstance(mode);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.conversation_overlay, fr);
            ft.commit();

            findViewById(R.id.conversation_overlay).setVisibility(View.VISIBLE);
            if(mode == 1) {
                this.setTitle(R.string.drugs_title);
            }else{
                this.setTitle(R.string.qt_title);
            }
        } else {
            convSettingsButtonEnabled = true;
            findViewById(R.id.conversation_overlay).setVisibility(View.GONE);

            getFragmentBus().send(new STBusUpdateTitle());
        }

        // mCurrentFrag follows the flag: suggestions while disabled, otherwise the thread id picks
        // the new-chat or conversation menu.
        if(!convSettingsButtonEnabled){
            mCurrentFrag = SUGG_FRAG;
        }else{
            if(mCurrentThreadId == -1) {
                mCurrentFrag = NEW_CHAT_FRAG;
            }else{
                mCurrentFrag = CONV_FRAG;
            }
        }

        invalidateOptionsMenu();
    }


	/**
	 * Rebuilds the menu so the settings item's enabled state follows the flag.
	 */
	protected void convSettingsButtonEnabled(boolean b){
        convSettingsButtonEnabled = b;
		invalidateOptionsMenu();
	}

    @Override
    public void onAlertButton(String tag, int button, Object data) {
        // A retry sets the deferred flag, so the jump happens on the next onResume.
        if(tag.equalsIgnoreCase("retry")){
            needToJumpToThread = true;
        }
    }

	/**
	 * Tracks visibility in isShowing instead of reading the view, so it only stays correct when
	 * show and toggle are the ways it is changed.
	 */
	public class SlideDownMenu {
		private boolean isShowing;
		
		public SlideDownMenu() { }
		/**
		 * Builds the fragment at once; that can be skipped while shutting down or inactive.
		 */
		public SlideDownMenu(int currentConvThreadId, int containerId){
			updateFragment(currentConvThreadId, containerId);

		}
		
		/**
		 * Replaces the container with a new ConvSettingsFragment for the given thread and the
		 * current draft flag. It does nothing while shutting down or inactive.
		 */
		public void updateFragment(int currentConvThreadId, int containerId) {
            if (mIsShuttingDown || !isActive())
                return;
			FragmentManager mgr = getSupportFragmentManager();

            FragmentTransaction ft = mgr.beginTransaction();
			Fragment fr = ConvSettingsFragment.newInstance(currentConvThreadId, mIsDraft);
			ft.replace(containerId, fr);
			
			ft.commit();
		}
		
		public boolean isMenuShowing() {
			return isShowing;
		}
		
		public void toggle() {
			show(! isShowing);
		}
		
		/**
		 * Visible or GONE on the settings container; the flag is set whether or not the view was
		 * found.
		 */
		public void show(boolean value) {
			if (value)
				findViewById(R.id.conv_settings_frag_container).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.conv_settings_frag_container).setVisibility(View.GONE);
			isShowing = value;
		}
		public void showMenu() { show(true); }
	}

    /**
     * Returns false for every error; getCurrentMessageThread calls it after a database failure.
     */
    @Override
    public boolean handleError(STError error, Object data) {
        return false;
    }

    /**
     * Forwards grants to the most recently created fragment that takes permission results.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if(permissionCallback != null){
            permissionCallback.onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    /**
     * Passes the raw result to PermissionUtils with this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(ConversationActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPreHandleError(int errorCode, Object data) {

    }

    @Override
    public void onPostHandleError(int errorCode, Object data) {

    }
}
