/*
 * Runs the app's main screen, a shell whose left drawer swaps the chats, colleagues, enterprise,
 * groups, settings and help fragments into one container and starts separate activities for the
 * profile, provider directory and external-app targets. onCreate builds the toolbar, drawer and
 * animators, registers fragment-bus receivers, reads any notification extras to choose the first
 * screen, and then calls onNavigationItemSelected, which does most of the screen switching.
 * mCurrentScreen is shared state: the options menu, the loading indicator, error handling and back
 * navigation all branch on it. Preference sync dates decide whether a loading indicator or a retry
 * screen covers the content. Resume handles pending reloads, the welcome overlay and the email
 * reminder.
 */
package com.melsanex.stm.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.MyProfileActivity;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusHideLoadingIndicator;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowMsgThreadFragment;
import com.melsanex.stm.bus.STBusShowToolbar;
import com.melsanex.stm.bus.STBusUnreadChatsCounted;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STNavigation;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSetNotifiedStatus;
import com.melsanex.stm.io.net.colleagues.NetReqSetWelcomeViewed;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.io.net.colleagues.NetReqSyncGroups;
import com.melsanex.stm.io.net.colleagues.NetReqSyncSuggestedColleagues;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STSpecialDialog;
import com.melsanex.stm.ui.custom.ToolTipOverlay;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.ui.error.NetworkErrorHandler;
import com.melsanex.stm.ui.fragment.ChatThreadListFragment;
import com.melsanex.stm.ui.fragment.CollEmptyViewFragment;
import com.melsanex.stm.ui.fragment.CollRootGroupsFragment;
import com.melsanex.stm.ui.fragment.CollRootPeopleFragment;
import com.melsanex.stm.ui.fragment.DrawerFragment;
import com.melsanex.stm.ui.fragment.EnterpriseRootFragment;
import com.melsanex.stm.ui.fragment.GetMelsanexFragment;
import com.melsanex.stm.ui.fragment.GlobalSettingsFragment;
import com.melsanex.stm.ui.fragment.HelpFragment;
import com.melsanex.stm.ui.fragment.InviteHelper;
import com.melsanex.stm.ui.fragment.LoadingErrorRetryFragment;
import com.melsanex.stm.ui.fragment.LoadingIndicatorFragment;
import com.melsanex.stm.ui.fragment.MsgThreadFragment;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.ContactsUploader;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.wrappers.STCLTrackManager;
import com.facebook.react.ReactFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity of the messaging application. Navigation within the application is controlled
 * via a drawer on the left side, which switches between the content screens.
 */
public class MsgThreadActivity extends STBaseFragmentActivity
        implements ErrorHandlerCallbacks, PermissionManager.ResultCallback, Observer {

    /**
     * The SCREEN_ ids are the values passed to onNavigationItemSelected, saved under
     * EXTRA_CURRENT_SCREEN, read from the "xtra_notif_target_screen" extra and compared with the
     * screen carried by STBusHideLoadingIndicator, so renumbering one changes all of these uses at
     * once.
     */
    public static final int SCREEN_THREADS = 0;

    public static final int SCREEN_COLLEAGUES = 1;

    public static final int SCREEN_ENTERPRISE = 2;

    public static final int SCREEN_SETTINGS = 3;

    public static final int SCREEN_HELP = 4;

    public static final int SCREEN_PROVIDER_DIRECTORY = 5;

    public static final int SCREEN_GROUPS = 6;

    public static final int SCREEN_MY_PROFILE = 7;

    public static final int SCREEN_MELSANEX = 8;

    /**
     * With SCREEN_NONE as firstScreen, onCreate makes no initial navigation call and leaves
     * whatever the container already holds.
     */
    public static final int SCREEN_NONE = -1;

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentScreen; onCreate reads it back
     * only when the key is present.
     */
    private static final String EXTRA_CURRENT_SCREEN = "mCurrentScreen";

    /**
     * Tag of the chat list fragment used when the pagination toggle is off; the unread-count bus
     * receiver looks it up and sets no chat title while it is absent.
     */
    private static final String THREAD_FRAG_TAG = "msgThreadFragmentTag";

    /**
     * Tag of the paginated chat list fragment, so onNavigationItemSelected reuses an existing
     * instance instead of replacing it with a new one.
     */
    private static final String CHAT_THREAD_LIST_FRAG_TAG = "chatThreadListFragmentTag";

    /**
     * Tag that lets showEmptyColleagueView find the empty-colleague fragment, so it can replace or
     * remove it.
     */
    private static final String EMPTY_COLL_VIEW_TAG = "emptyColleagueViewTag";

    /**
     * Attached fragment containing top-level items of the drawer navigation.
     */
    private DrawerFragment mDrawerFragment = null;

    /**
     * Attached activity indicator wait fragment
     */
    private static final String LOADING_INDICATOR_TAG = "loadingIndicatorTag";

    /**
     * Attached record update error fragment with a "Retry" button
     */
    private static final String LOADING_RETRY_TAG = "loadingRetryTag";

    /**
     * Set to true just before the first navigation in onCreate and cleared at the end of
     * onNavigationItemSelected, so it is true only during that first call.
     */
    private boolean doNotTrack = false;

    /**
     * An identifier for the currently visible view/screen. The value should be one of the
     * 'SCREEN_' constants from this class, or -1 if unknown.
     *
     * @see MsgThreadActivity#SCREEN_NONE
     */
    private int mCurrentScreen = SCREEN_THREADS;

    /**
     * True only after the chats branch of onNavigationItemSelected; onBackPressed then finishes
     * the activity, otherwise it navigates back to chats. Branches that start another activity
     * leave it unchanged.
     */
    private boolean isConvFragShowing = false;

    /**
     * Set once the activity has been stopped; delayed work checks it before running
     */
    private boolean isShutDown = false;

    /**
     * Whether the current screen should be reloaded on the next resume
     */
    private boolean needToReloadCurrentScreen = false;

    /**
     * UI delegate that handles "Invite a Colleague" dialogs
     */
    private InviteHelper mInviteHelper = null;

    /**
     * Fragment-manager tag for the log-out confirmation dialog shown from the settings menu.
     */
    private static final String LOG_OUT_TAG = "GlobalSettingsFragment.LogOutTag";

    /**
     * The drawer layout from act_msgthread; the toolbar animators also slide it vertically, and
     * closeDrawer closes it after a delay.
     */
    private DrawerLayout drawer;

    /**
     * Drives the drawer callbacks below; its own drawer indicator is disabled in setupDrawer, and
     * the toolbar's navigation click toggles the drawer instead.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Fragment tags for the password-expiry alert and the address-book consent dialog.
     */
    private static final String ALERT_PASSWORD_EXPIRATION = "PasswordExpirationAlert";

    private static final String ACCESS_CONSENT = "AddressBookAccessConsent";

    /**
     * Set when the home button opens the drawer and cleared when it closes it;
     * onPrepareOptionsMenu reads it once, hides every item and resets it.
     */
    private boolean mDrawerOpen = false;

    /**
     * Minimum gap in milliseconds between email-verification reminders: 24 × 60 × 60 × 1000 =
     * 86,400,000, one day.
     */
    private static final long EMAIL_VERIFICATION_REMINDER_PERIOD = 86400000L;

    /**
     * Extra key that carries the username into CreatePasswordActivity from launchResetPassword.
     */
    private static final String ATHENA_NET_USERNAME = "username";

    /**
     * Unregistered in onStop through checkAndUnregisterReceiver when non-null.
     */
    private BroadcastReceiver mVerifReceiver = null;

    /**
     * Receiver notified when the initial sync completes. Only registered if the initial sync
     * is in progress during onCreate.
     */
    private BroadcastReceiver mInitialSyncReceiver = null;

    /**
     * Slides the toolbar out; its end listener hides the toolbar and resets the drawer offset. The
     * drawer animators below are clones of the toolbar ones retargeted to the drawer, so
     * showToolbar moves both views together.
     */
    private ObjectAnimator mToolbarHideAnimator;

    private ObjectAnimator mToolbarShowAnimator;

    private ObjectAnimator mDrawerHideAnimator;

    private ObjectAnimator mDrawerShowAnimator;

    /**
     * Reassigned to the new colleagues-list fragment each time the colleagues screen is opened.
     */
    private PermissionManager.ResultCallback permissionCallback;

    /**
     * Properties sent with the main-menu tracking event: "linkedFrom" is added once and then kept,
     * while "view" is present only from the end of onDrawerOpened until onDrawerClosed.
     */
    private final Map<String, Object> clBackButtonMap = new HashMap<>();

    /**
     * Runs after supportInvalidateOptionsMenu in onOptionsItemSelected. When that call opened the
     * drawer, every action item is hidden for this pass, and clearing the flag means the next
     * preparation shows them again.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        if (mDrawerOpen) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
            mDrawerOpen = false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Window position (x, y) of the colleagues menu item, measured by the layout listener in
     * onCreate. The field is static, so one measurement is shared by every instance in the process
     * and the listener is only registered while it is still null.
     */
    private static int[] msgthread_colleagues_menu_location = null;

    private static int[] getMsgthread_colleagues_menu_location() {
        return msgthread_colleagues_menu_location;
    }

    private static void setMsgthread_colleagues_menu_location(
        int[] msgthread_colleagues_menu_location) {
        MsgThreadActivity.msgthread_colleagues_menu_location = msgthread_colleagues_menu_location;
    }

    /**
     * syncState is called after the framework has restored state, so the toggle matches whether
     * the drawer is really open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can reload its configuration-dependent resources.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Runs the create actions that must wait for the initial sync. Invoked directly from
     * onCreate if no initial sync is in progress, otherwise once the initial sync completes.
     *
     * @param savedInstanceState The value passed in to onCreate
     */
    private void onLateCreate(Bundle savedInstanceState) {
        // Register with GCM if the app has just launched
        if (savedInstanceState == null) {
            // Registration and reply-database setup run only on a fresh start; a recreated
            // activity with saved state skips both.
            STAppControl.getInstance().registerGCM();

            STAppControl.getInstance().getReplyDatabase().init();
        }
    }

    /**
     * Defers onLateCreate until the "InitialSyncComplete" local broadcast when the application
     * reports an initial sync in progress, and otherwise runs it at once. The saved state is
     * captured by the receiver, so the deferred call sees the same bundle as onCreate.
     */
    private void postponeCreateActions(final Bundle savedInstanceState) {
        if (STAppControl.getInstance().isInitialSyncInProgress()) {
            mInitialSyncReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // onLateCreate runs first, then the receiver unregisters itself, so it acts on
                    // one broadcast at most.
                    onLateCreate(savedInstanceState);
                    LocalBroadcastManager.getInstance(MsgThreadActivity.this)
                            .unregisterReceiver(mInitialSyncReceiver);
                }
            };
            // The action name has to match the local broadcast sent when the initial sync
            // finishes, or the deferred actions never run.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("InitialSyncComplete");
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mInitialSyncReceiver, intentFilter);
        } else {
            onLateCreate(savedInstanceState);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed to the superclass; this method reads mCurrentScreen and
        // the invite state from it itself below.
        super.onCreate(null);
        // onStop sets this flag; the delayed contact upload in syncAddressBook checks it before
        // running.
        isShutDown = false;
        setContentView(R.layout.act_msgthread);

        // Paired with deleteObserver in onDestroy; while registered, update() refreshes the chats
        // title on list changes.
        STAppControl.getChatThreadListManagerInstance().addObserver(this);

        mInviteHelper = new InviteHelper(this);
        PermissionManager.getInstance().setCallback(this);

        // Order matters: setupDrawer needs the toolbar from setupActionBar, and its drawer
        // callbacks read mDrawerFragment when they fire, so they reach the fragment that
        // initializeDrawerFragment creates next. initializeToolbarAnimation needs both the toolbar
        // and drawer set.
        setupActionBar(TOOLBAR_TYPE_NORMAL);
        setupDrawer();
        initializeDrawerFragment();
        initializeToolbarAnimation();

        postponeCreateActions(savedInstanceState);

        // Determine the screen/fragment to show
        int firstScreen = SCREEN_NONE;
        // A fresh start always opens chats. A recreated activity reopens the saved screen, or no
        // screen when the key is missing, leaving firstScreen at SCREEN_NONE.
        if (savedInstanceState == null) {
            doNotTrack = true;
            firstScreen = SCREEN_THREADS;
        } else {
            if (savedInstanceState.containsKey(EXTRA_CURRENT_SCREEN)) {
                mCurrentScreen = savedInstanceState.getInt(EXTRA_CURRENT_SCREEN);
                doNotTrack = true;
                firstScreen = mCurrentScreen;
            }

            // Invite-dialog state is restored only on recreation; on a fresh start there is
            // nothing to restore.
            mInviteHelper.restore(savedInstanceState);
        }

        // The bus receivers are registered before any navigation below, so events raised by the
        // first screen's fragments can reach them.
        setupBus();

        // Check to see if we've been launched from a notification click
        String fragTarget = null;

        Bundle startupParams = getIntent().getExtras();
        if (startupParams != null) {
            // A notification start chooses a target by the "xtra_notif_target_act" string. The
            // "msgroot" target and unknown targets keep firstScreen as chosen above; suggestion
            // targets only set fragTarget.
            if (startupParams.getBoolean("fromNotifsFlag", false)) {
                // We are starting from notification click. Find out which screen/frag to open
                EPOCLogger.d("GCM", "In Message Root, started from Notification");
                STMUtil.intializeAmplitudeSDK(this, getApplication());
                String target = startupParams.getString("xtra_notif_target_act");
                if (target != null) {
                    if (!target.equals("xtra_notif_target_msgroot")) {

                        if (target.equals("xtra_notif_target_collroot_frag")) {
                            // Target screen is "colleagues"
                            firstScreen = SCREEN_COLLEAGUES;
                            // Opening colleagues from a notification sets the toolbar title early,
                            // stores the sub-target for the block further down and clears the
                            // pending colleague notifications in preferences.
                            Resources resources = drawer.getResources();
                            STNavigation.getInstance().setToolbarTitle(resources.getString(R.string.drawer_button_colleagues));
                            fragTarget = startupParams.getString("xtra_notif_target_frag");
                            STAppControl.getInstance().getPreferenceManager()
                                    .clearPendingCollNotifs();

                        } else if (target.equals("xtra_notif_target_suggestions_act")) {
                            // Target screen is "suggestions"
                            fragTarget = startupParams.getString("xtra_notif_target_frag");

                        } else if (target.equals("xtra_notif_target_conversation")) {
                            int threadId = startupParams
                                    .getInt("xtraMmsgThreadId");
                            // With the pagination toggle off the conversation always opens; with
                            // it on, it opens only when the thread manager already holds that
                            // thread id. For example, id 42 with the toggle on and no thread 42
                            // loaded opens nothing, and the first screen still appears.
                            if (!STAppControl.getInstance().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION") ||
                                    STAppControl.getChatThreadListManagerInstance().getThreadByThreadId(threadId) != null) {
                                Intent intent = new Intent(this, ConversationActivity.class);
                                intent.putExtra("xtraMmsgThreadId", threadId);
                                // Removes the id from the local extras bundle after copying it
                                // into the new intent.
                                startupParams.remove("xtraMmsgThreadId");
                                startActivity(intent);
                            }
                        } else if (target.
                                equals("xtra_notif_target_colleaguedetail")) {
                            // The colleague id is forwarded to the detail activity; if the extra
                            // is missing, getInt supplies 0.
                            Intent intent = new Intent(this, ColleagueDetailsActivity.class);
                            intent.putExtra("xtraColleagueId",
                                    startupParams
                                            .getInt("xtraColleagueId"));
                            startupParams.remove("xtraColleagueId");
                            startActivity(intent);
                        }
                    }
                }

            } else {
                // Not from a notification: the screen comes from the extra, and a missing key
                // gives SCREEN_NONE, overriding the choice made above. For example, a fresh launch
                // whose intent has other extras but no screen key selects no screen.
                firstScreen = startupParams.getInt("xtra_notif_target_screen", SCREEN_NONE);
                EPOCLogger.i("onCreate(), screenTarget=" + firstScreen);
            }

            // Removes the target extras from the activity's intent so later reads of getIntent(),
            // such as the check in onPostResume, do not act on them again.
            getIntent().removeExtra("xtra_notif_target_act");
            getIntent().removeExtra("xtra_notif_target_screen");
            getIntent().removeExtra("fromNotifsFlag");

        }

        // Contacts are synced only when READ_CONTACTS is already granted; no permission prompt is
        // shown here, and syncAddressBook applies its own preference checks.
        if(PermissionManagerUtility.isPermissionsGranted(this, new String[]{Manifest.permission.READ_CONTACTS})) {
            syncAddressBook();
        }

        // Navigation runs after the notification handling, so the colleagues title set there is
        // applied again by the colleagues branch.
        if (firstScreen != SCREEN_NONE) {
            onNavigationItemSelected(firstScreen);
        }

        // fragTarget is set only by the notification branches: the invite target starts the invite
        // flow and the suggestions target opens suggested colleagues with the invite id from the
        // extras.
        if (fragTarget != null) {
            if (fragTarget.equals("xtra_notif_target_invite_frag")) {
                mInviteHelper.initiateStartupInvite();
            } else if (fragTarget.equals("xtra_notif_target_suggestions_frag")) {
                String invite_id = startupParams.getString("inviteid");
                startupParams.remove("inviteid");
                showSuggestedColleagues(invite_id);
            }

        }

        // The layout listener measures the menu item's position once per process, as soon as the
        // item's view can be found.
        if (getMsgthread_colleagues_menu_location() == null) {
            final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The menu view may not be laid out yet, so look it up defensively
                    try {
                        // The item's view may not exist on early layout passes; while the lookup
                        // returns null, the listener stays registered and tries again on the next
                        // pass.
                        View msgthread_colleagues_menuView = findViewById(R.id.msgthread_colleagues_menu);
                        if (msgthread_colleagues_menuView != null) {
                            setMsgthread_colleagues_menu_location(new int[2]);
                            // The position is written, in window coordinates, into the freshly
                            // allocated two-element array held by the static field.
                            msgthread_colleagues_menuView.getLocationInWindow(getMsgthread_colleagues_menu_location());

                            ViewTreeObserver vto = viewTreeObserver;

                            if (vto != null && vto.isAlive()) {
                                // The listener is removed only after a successful measurement, and
                                // only when the captured observer is still alive.
                                vto.removeGlobalOnLayoutListener(this);
                            }
                        }
                    } catch (Exception e1) {
                        EPOCLogger.e("problem when trying to observe msgthread_colleagues_menu. ", e1);
                    }
                }
            });
        }
        // Records that the activity has been launched at least once, for code that reads this
        // preference.
        STAppControl.getInstance().getPreferenceManager().setMsgThreadActivityFirstLaunch(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current screen so onCreate can reopen it after recreation, together with any
        // invite-dialog state.
        outState.putInt(EXTRA_CURRENT_SCREEN, mCurrentScreen);
        // Save any state for invite-a-colleague
        if (mInviteHelper != null) {
            mInviteHelper.save(outState);
        }
    }

    private void setupBus() {
        // Each receiver is registered against a sample event instance of the type it handles and
        // returns null. This receiver always stores the unread count in STNavigation, but sets the
        // title only while the non-paginated chat fragment is attached.
        getFragmentBus().register(new STBusUnreadChatsCounted(), new STBusReceiver() {

            @Override
            public Object onReceive(Object event) {
                int count = ((STBusUnreadChatsCounted)event).getCount();
                STNavigation.getInstance().setChatCount(count);
                FragmentManager fm = getSupportFragmentManager();

                MsgThreadFragment msgThreadFragment = (MsgThreadFragment) fm.findFragmentByTag(THREAD_FRAG_TAG);
                if (msgThreadFragment == null) {
                    EPOCLogger.d("Fragment", "mMsgThreadFragment not found...not gonna set chats title.");
                    return null;
                }

                // With pagination on, the title uses the thread manager's unread count rather than
                // the count carried by the event.
                if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {
                    setChatTitle(STAppControl.getChatThreadListManagerInstance().getUnreadChatCount());
                } else {
                    setChatTitle(count);
                }
                return null;
            }
        });

        getFragmentBus().register(new STBusShowMsgThreadFragment(), new STBusReceiver() {
            @Override
            public Object onReceive(Object o) {
                STBusShowMsgThreadFragment event = (STBusShowMsgThreadFragment) o;
                EPOCLogger.e("STBusShowMsgThreadFragment");
                // The event's fragment type is used directly as a SCREEN_ id.
                MsgThreadActivity.this.onNavigationItemSelected(event.getFragType());
                return null;
            }
        });

        getFragmentBus().register(new STBusHideLoadingIndicator(), new STBusReceiver() {
            @Override
            public Object onReceive(Object o) {
                EPOCLogger.e("SYNC", " Taking down initial sync loading indicator");
                int notifyingScreen = ((STBusHideLoadingIndicator) o).notifyingScreen;
                EPOCLogger.e("SYNC_LOAD", "currentScreen =" + mCurrentScreen + " and notifyingScreen = " + notifyingScreen);
                // The indicator is removed only when the event comes from the screen now showing.
                // For example, a colleagues sync finishing while chats is shown leaves the chats
                // indicator in place.
                if (mCurrentScreen == notifyingScreen) {
                    hideActivityIndicator(null);
                }
                return null;
            }
        });
        getFragmentBus().register(new STBusShowToolbar(), new STBusReceiver() {
            @Override
            public Object onReceive(Object o) {
                STBusShowToolbar event = (STBusShowToolbar) o;
                // Delegates to showToolbar, which animates only when the toolbar's visibility
                // differs from the request.
                MsgThreadActivity.this.showToolbar(event.isShow());
                return null;
            }
        });

        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object o) {
                // STBusNotify events carry a text key and an int code; handleBusNotify acts on one
                // key only.
                handleBusNotify((STBusNotify) o);
                return null;
            }
        });
    }

    /**
     * Only "ShowEmptyColleagueView" is acted on; other texts and a null text are ignored. The code
     * is passed on to showEmptyColleagueView.
     */
    private void handleBusNotify(final STBusNotify event) {
        String text = event.getText();
        if (text != null) {
            if (text.equals("ShowEmptyColleagueView")) {
                // The handler is bound to the current thread's looper, so the fragment change runs
                // on a later message rather than inside the bus dispatch.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        showEmptyColleagueView(event.getCode());
                    }
                });
            }
        }
    }

    /**
     * Code 1 shows a fresh empty-colleague fragment over the container; any other code removes an
     * existing one. Nothing happens while the activity is not active.
     */
    private void showEmptyColleagueView(int code)
    {
        if (isActive()) {
            // Pending transactions are run first, so the tag lookup also sees fragments committed
            // just before this call.
            getSupportFragmentManager().executePendingTransactions();
            if (code == 1) {
                CollEmptyViewFragment emptyColleagueViewFragment = (CollEmptyViewFragment) getSupportFragmentManager().findFragmentByTag(
                        EMPTY_COLL_VIEW_TAG);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The old fragment is removed and the new one added in the same transaction, so
                // there is never more than one fragment under this tag.
                if (emptyColleagueViewFragment != null) {
                    ft.remove(emptyColleagueViewFragment);
                }
                emptyColleagueViewFragment = new CollEmptyViewFragment();
                ft.add(R.id.fragment_container, emptyColleagueViewFragment, EMPTY_COLL_VIEW_TAG);
                ft.commit();
            } else  {
                CollEmptyViewFragment emptyColleagueViewFragment = (CollEmptyViewFragment) getSupportFragmentManager().findFragmentByTag(
                        EMPTY_COLL_VIEW_TAG);
                // With any code other than 1 and no fragment present, no transaction is created.
                if (emptyColleagueViewFragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(emptyColleagueViewFragment);
                    ft.commit();
                }
            }
        }
    }

    /**
     * Logs the chat-initiation event, opens ConversationActivity and then records the control tap
     * when a tracker exists.
     */
    private void startNewMessage() {
        logChatInitiateEvent("ChatInitiate:Tap", "Banner");

        Intent msgIntent = new Intent(getApplicationContext(), ConversationActivity.class);
        // Passes -1 in place of a thread id, which is the value this screen sends when starting a
        // new message.
        msgIntent.putExtra("xtraMmsgThreadId", -1);
        startActivity(msgIntent);

        STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
        if (clTracker != null)
            clTracker.trackSelectedControl(CLConstants.CLView.STMConversationsMenuView,
                    CLConstants.CLControl.MessageButton);
    }

    /**
     * Builds the analytics properties: the screen name is always set, and the login mode is added
     * only when the current user has one.
     */
    private void logChatInitiateEvent(String eventName, String chatInitiatedFrom) {
        HashMap<String, Object> eventProperties = new HashMap();
        eventProperties.put("ScreenName", chatInitiatedFrom);
        if (STUser.getCurrentUser().getLoginMode() != null) {
            eventProperties.put("Mode", STUser.getCurrentUser().getLoginMode());
        }
        STMUtil.trackAmplitudeEvent(eventName, eventProperties);
    }

    /**
     * Adds the "Engine" property only when there is a user whose group screens use React Native;
     * otherwise the event goes out with no properties.
     */
    private void logCreatGroupIntiateEvent() {
        HashMap<String, Object> eventProperties = new HashMap();
        STUser stUser = STUser.getCurrentUser();
        if (stUser != null && stUser.isAtextGroupReactNative()) {
            eventProperties.put("Engine", "ReactNative");
        }
        STMUtil.trackAmplitudeEvent("GroupCreate:Initiate", eventProperties);
    }

    /**
     * Builds the action items for mCurrentScreen. It runs again on every invalidation, after
     * navigation, tooltip dismissal and welcome dismissal, so the menu always follows the screen
     * just selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        switch (mCurrentScreen) {

            case SCREEN_GROUPS:
                    // The group tooltip menu is used only after the welcome overlay has been
                    // dismissed and before the group tooltip has been dismissed; otherwise the
                    // plain groups menu is inflated.
                    if (!STAppControl.getInstance().getPreferenceManager().isTooltipShown("<group>")
                            && STAppControl.getInstance().getPreferenceManager().isTooltipShown("<welcome>")) {
                        menuInflater.inflate(R.menu.menu_groups_tooltip, menu);
                        final MenuItem menuItem = menu.findItem(R.id.new_group);
                        // MenuItem.setContentDescription exists only from API level 26, hence the
                        // version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            menuItem.setContentDescription("new_group");
                        }
                        // The tooltip overlay is added 100 ms after the menu is built, not during
                        // inflation, so it anchors to the item's action view after the menu has
                        // been set up.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showMenuTooltip(menuItem, "<group>");
                            }
                        }, 100);
                    } else {
                        menuInflater.inflate(R.menu.menu_groups, menu);
                    }
                    // The groups title is set here and also in the groups navigation branch.
                    Resources resource = getResources();
                    STNavigation.getInstance().setToolbarTitle(resource.getString(R.string.drawer_button_groups));
                break;

            case SCREEN_SETTINGS:
                Resources resources = getResources();
                STNavigation.getInstance().setToolbarTitle(resources.getString(R.string.drawer_button_settings));
                //logout
                menuInflater.inflate(R.menu.menu_settings_logout, menu);
                // The log-out item uses a custom action view, so the click is handled on that view
                // instead of through onOptionsItemSelected.
                MenuItem logOutItem = menu.findItem(R.id.profile_logout);
                logOutItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchLogOutDialog();
                    }
                });
                break;

            case SCREEN_THREADS:
                // Same tooltip rule as for groups, keyed by "<message>" and the start-conversation
                // item; this case sets no title, since the chats title comes from setChatTitle.
                if (!STAppControl.getInstance().getPreferenceManager().isTooltipShown("<message>")
                        && STAppControl.getInstance().getPreferenceManager().isTooltipShown("<welcome>")) {
                    menuInflater.inflate(R.menu.menu_msg_thread_tooltip, menu);
                    final MenuItem menuItem = menu.findItem(R.id.msgthread_start_conv);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMenuTooltip(menuItem, "<message>");
                        }
                    }, 100);
                } else {
                    menuInflater.inflate(R.menu.menu_msg_thread, menu);
                }
                break;

            // Colleagues and enterprise share the colleagues title and menu.
            case SCREEN_COLLEAGUES:
            case SCREEN_ENTERPRISE:
                Resources res = getResources();
                STNavigation.getInstance().setToolbarTitle(res.getString(R.string.drawer_button_colleagues));

                final STUser stUser = STUser.getCurrentUser();
                // The invite menu appears with no current user, for non-enterprise users, and for
                // enterprise users granted "initiateConnection"; otherwise the screen has no
                // action items.
                if (stUser == null || !stUser.isEnterprise() || stUser.getPermissions().isPermissionGranted("initiateConnection")) {
                    menuInflater.inflate(R.menu.menu_colleagues, menu);
                }

                break;

            case SCREEN_PROVIDER_DIRECTORY:
            case SCREEN_MY_PROFILE:
            case SCREEN_HELP:
            case SCREEN_MELSANEX:
                break;
            default:
                break;

        }

        // Returns true even when nothing was inflated, so an empty menu is still displayed.
        return true;
    }

    /**
     * Opens suggested colleagues directly once the user has agreed to contact sync; otherwise it
     * first shows the consent dialog, passing the invite id through either way.
     */
    private void showSuggestedColleagues(final String invite_id) {
        STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
        if (clTracker != null)
            clTracker.trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
                    CLConstants.CLControl.SuggestedColleaguesButton);

        if (STAppControl.getInstance().getPreferenceManager().getContSyncState()) {
            Intent intent = new Intent(MsgThreadActivity.this, SuggestedColleaguesActivity.class);
            if (invite_id != null) {
                intent.putExtra("inviteid", invite_id);
            }
            startActivity(intent);
        } else {
            requestAddressBookAccess(invite_id);
        }
    }

    private void requestAddressBookAccess(final String invite_id) {
        /*
        Building the contact sync dialog, which will provide the option to upload contact information
         */
        STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
        if (clTracker != null)
            clTracker.trackViewAppeared(CLConstants.CLView.STMAccessContactsAlertView);

        final STAlertDialog dialog = new STAlertDialog.Builder(this)
                .addPositiveButton(R.string.continue_button)
                .addNegativeButton(R.string.dont_allow)
                .addTitle(R.string.address_book_access_title)
                .addText(R.string.address_book_access_consent)
                .create();

        dialog.setPositiveButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Consent is saved before the activity starts, so later calls to
                // showSuggestedColleagues skip the dialog.
                STAppControl.getInstance().getPreferenceManager().setContSyncState(true);

                Intent intent = new Intent(MsgThreadActivity.this, SuggestedColleaguesActivity.class);
                // "firstLaunch" is set only on this consent path, not on the direct path in
                // showSuggestedColleagues.
                intent.putExtra("firstLaunch", true);
                if (invite_id != null) {
                    intent.putExtra("inviteid", invite_id);
                }
                startActivity(intent);

                // Stores the time of consent in the application cache under
                // "AddressBookRequestTimestamp".
                STAppControl.getInstance().putToCache("AddressBookRequestTimestamp", System.currentTimeMillis());

                if (clTracker != null)
                    clTracker.trackSelectedControl(CLConstants.CLView.STMAccessContactsAlertView,
                            CLConstants.CLControl.YesButton);
            }
        });

        // Declining only records the tap; the sync state stays unchanged, so the dialog appears
        // again on the next request.
        dialog.setNegativeButtonListener(new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 if (clTracker != null)
                                                     clTracker.trackSelectedControl(CLConstants.CLView.STMAccessContactsAlertView,
                                                     CLConstants.CLControl.NoButton);
                                             }
                                         }
        );

        dialog.show(getSupportFragmentManager(), ACCESS_CONSENT);
    }

    /**
     * Covers the content view with a ToolTipOverlay pointing at the item's action view. It does
     * nothing when the item has no action view, and an id other than the two known ones adds no
     * tip text.
     */
    private void showMenuTooltip(MenuItem menuItem, final String tooltipId) {
        final View view = menuItem.getActionView();
        if (view != null) {
            final ToolTipOverlay tto = new ToolTipOverlay(this);
            if (tooltipId.equals("<message>")) {
                tto.addToolTip(R.string.create_chat, view);
            } else if (tooltipId.equals("<group>")) {
                tto.addToolTip(R.string.create_group, view);
            }

            // Every touch is consumed, so the overlay blocks the screen below it until a finger is
            // lifted.
            tto.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ViewGroup) tto.getParent()).removeView(tto);
                        // The id is saved in the same handler that invalidates the menu, so the
                        // rebuilt menu inflates the plain variant and the tooltip is not shown
                        // again.
                        invalidateOptionsMenu();
                        appControl().getPreferenceManager().setTooltipShown(tooltipId);
                    }

                    return true;
                }

            });

            final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            contentView.addView(tto);
        }
    }

    /*
     * Handle click on an item in the action bar
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer and mirrors that in mDrawerOpen; any other item
        // closes the drawer first, so an action never runs with the drawer open.
        if (android.R.id.home == item.getItemId()) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                mDrawerOpen = false;
                drawer.closeDrawers();
            }
            else {
                mDrawerOpen = true;
                drawer.openDrawer(GravityCompat.START);
            }
        }
        else {
            mDrawerOpen = false;
            drawer.closeDrawers();
        }
        // The invalidation makes onPrepareOptionsMenu hide the items when the drawer was just
        // opened.
        supportInvalidateOptionsMenu();
        switch (item.getItemId()) {
            case R.id.msgthread_start_conv:
                startNewMessage();
                return true;
            // The colleagues menu item starts the invite flow handled by InviteHelper.
            case R.id.msgthread_colleagues_menu:
                mInviteHelper.invite();
                return true;
            case R.id.new_group:
                createNewGroup();
                return true;
            // Home is consumed here after the drawer toggling above; other unknown ids return
            // false for default handling.
            case android.R.id.home:
                return true;
            default:
                return false;
        }
    }

    /**
     * Logs the group-creation event before starting the new-group activity.
     */
    private void createNewGroup() {
        logCreatGroupIntiateEvent();

        // Start the new group flow
        Intent addGroupIntent = new Intent(MsgThreadActivity.this, AddGroupActivity.class);
        startActivity(addGroupIntent);
    }

    /**
     * Switches screens by id and returns true on every path. It saves the previous id, sets
     * mCurrentScreen, shows the toolbar and hides the keyboard, replaces the container or starts
     * an activity, and finally rebuilds the menu and closes the drawer. Branches that start
     * another activity restore the previous id so the menu, error handling and back navigation
     * stay on the screen still showing.
     */
    public boolean onNavigationItemSelected(int id) {
        // While the activity is not active nothing changes, not even mCurrentScreen, and true is
        // returned.
        if (!isActive()) {
            return true;
        }
        int activitySelected = mCurrentScreen;
        mCurrentScreen = id;
        FragmentManager fm = getSupportFragmentManager();
        showToolbar(true);
        STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
        switch (id) {
            case SCREEN_THREADS:
                // With pagination on, an existing paginated chat list fragment is reused; it is
                // put in place without a back-stack entry or loading indicator only when not
                // already added.
                if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {

                    ChatThreadListFragment fragment = (ChatThreadListFragment) fm
                            .findFragmentByTag(CHAT_THREAD_LIST_FRAG_TAG);

                    if (fragment == null) {
                        fragment = ChatThreadListFragment.newInstance();
                    }

                    if (fragment != null && !fragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fragment_container, fragment, CHAT_THREAD_LIST_FRAG_TAG);
                        ft.commit();
                    }

                    setChatTitle(STAppControl.getChatThreadListManagerInstance().getUnreadChatCount());
                } else {
                    // Without pagination, the tagged chat fragment is reused when found, otherwise
                    // created.
                    MsgThreadFragment fragment = (MsgThreadFragment) fm.findFragmentByTag(THREAD_FRAG_TAG);
                    if (fragment == null) {
                        EPOCLogger.d("Fragment", "mMsgThreadFragment not found...creating new instance");
                        fragment = new MsgThreadFragment();
                    } else {
                        EPOCLogger.d("Fragment", "mMsgThreadFragment was found, re-using the existing instance");
                    }

                    if (fragment != null && !fragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fragment_container, fragment, THREAD_FRAG_TAG);
                        // Only this branch adds a back-stack entry, and the loading indicator goes
                        // into the same transaction when no message sync has been recorded, so
                        // content and indicator appear together.
                        ft.addToBackStack(null);

                        if (checkForInitialSync(SCREEN_THREADS)) {
                            showActivityIndicator(ft, R.string.syncing_title);
                        }

                        ft.commit();
                    }
                    // Uses the last count stored by the unread-count receiver, not a fresh count.
                    setChatTitle(STNavigation.getInstance().getChatCount());
                }

                isConvFragShowing = true;
                // Each visit to chats starts a sync, whether or not the fragment was already
                // showing.
                STAppControl.getInstance().performSync(true, false, false);
                break;

            case SCREEN_COLLEAGUES:
                isConvFragShowing = false;
                // A new colleagues fragment is created on every visit, and it becomes the
                // permission callback target.
                CollRootPeopleFragment collRootPeopleFragment = CollRootPeopleFragment.newInstance();
                permissionCallback = collRootPeopleFragment;
                if (collRootPeopleFragment != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_container, collRootPeopleFragment);
                    // The indicator is shown during an application-wide initial sync, or when no
                    // colleague sync has been recorded yet.
                    if (STAppControl.getInstance().isInitialSyncInProgress() || checkForInitialSync(SCREEN_COLLEAGUES)) {
                        showActivityIndicator(ft, R.string.syncing_title);
                    }
                    ft.commit();
                }
                STNavigation.getInstance().setToolbarTitle(getResources().getString(R.string.drawer_button_colleagues));

                // Do a nonblocking action for suggested colleagues
                Handler handler = new Handler();
                // After 2000 ms a sync runs and colleagues are marked notified; the posted task is
                // not cancelled, so it runs even if another screen was selected in the meantime.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                STAppControl.getInstance().performSync(false, true, false);
                                // Mark all colleagues as notified
                                markColleaguesNotified();
                            }
                        },
                        2000);
                break;

            case SCREEN_ENTERPRISE:

                isConvFragShowing = false;
                // Enterprise always gets a new fragment, with no loading indicator and no sync.
                EnterpriseRootFragment enterpriseRootFragment = EnterpriseRootFragment.newInstance();
                if (enterpriseRootFragment != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_container, enterpriseRootFragment);
                    ft.commit();
                }
                STNavigation.getInstance().setToolbarTitle(getResources().getString(R.string.drawer_button_enterprise));
                break;

            case SCREEN_SETTINGS:
            // The default label sits mid-switch but still catches every id without its own case,
            // SCREEN_NONE included; those ids open the settings screen (React or native, as the
            // user's flag says) while mCurrentScreen keeps the unknown value.
            default:
            {
                isConvFragShowing = false;
                Fragment settingsFragment;
                STUser settingsUser = STUser.getCurrentUser();
                // Users flagged for the React Native account screen get a ReactFragment with the
                // "Account" launch property; everyone else gets GlobalSettingsFragment.
                if (settingsUser != null && settingsUser.isAtextMyAccountReactNative()) {
                    settingsFragment = new ReactFragment.Builder()
                            .setComponentName("App")
                            .setLaunchOptions(getIntialPropertiesFor("Account"))
                            .build();
                } else {
                    settingsFragment = new GlobalSettingsFragment();
                }
                openReactFragment(fm, settingsFragment);
                STNavigation.getInstance().setToolbarTitle(getResources().getString(R.string.drawer_button_settings));
                break;
            }

            case SCREEN_HELP:
                isConvFragShowing = false;
                // Help replaces the container with a new fragment and triggers no sync.
                HelpFragment helpFragment = new HelpFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, helpFragment);
                ft.commit();
                STNavigation.getInstance().setToolbarTitle(getResources().getString(R.string.drawer_button_help));
                break;

            // The provider directory is launched by the application object; mCurrentScreen returns
            // to the screen that was showing, and isConvFragShowing is left as it was.
            case SCREEN_PROVIDER_DIRECTORY:
                STAppControl.getInstance().launchProviderDirectory(this);
                mCurrentScreen = activitySelected;
                break;

            case SCREEN_MY_PROFILE:
                // The provider directory is initialized before MyProfileActivity starts, and the
                // current screen is restored as above.
                Intent intent = new Intent(this, MyProfileActivity.class);
                STAppControl.getInstance().initializeProviderDirectory();
                startActivity(intent);
                mCurrentScreen = activitySelected;
                break;

            case SCREEN_MELSANEX:
                isConvFragShowing = false;
                // The reload flag makes onPostResume reselect the previous screen on the next
                // resume. For example, opening this target from colleagues reloads colleagues on
                // return from the other app.
                needToReloadCurrentScreen = true;
                mCurrentScreen = activitySelected;

                boolean appFound = false;
                // The browsable VIEW intent, started in a new task, opens an installed app
                // registered for this link.
                Intent melsanexIntent = new Intent(Intent.ACTION_VIEW);
                melsanexIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                melsanexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String dataUrl = "epoc://home/?linkedFrom=athenaText";
                melsanexIntent.setData(Uri.parse(dataUrl));
                try {
                    startActivity(melsanexIntent);
                    appFound = true;

                } catch (ActivityNotFoundException e) {
                    EPOCLogger.e("MsgThreadActivity", "ActivityNotFoundException while launching Melsanex in onNavigationItemSelected()", e);
                }

                // if app was not found, get melsanex store fragment
                if (!appFound) {
                    // When no activity handles the intent, the container shows the download
                    // fragment and the toolbar title is cleared, while mCurrentScreen still holds
                    // the previous screen.
                    GetMelsanexFragment getMelsanexFragment = new GetMelsanexFragment();
                    FragmentTransaction fT = fm.beginTransaction();
                    fT.replace(R.id.fragment_container, getMelsanexFragment);
                    fT.commit();
                    STNavigation.getInstance().setToolbarTitle(null);
                }
                break;
            case SCREEN_GROUPS:

                isConvFragShowing = false;
                Fragment groupsFragment;
                STUser stUser = STUser.getCurrentUser();
                // Same React Native switch as for settings, with the "Group" launch property;
                // after the fragment swap a groups sync starts.
                if (stUser != null && stUser.isAtextGroupReactNative()) {
                    groupsFragment = new ReactFragment.Builder()
                            .setComponentName("App")
                            .setLaunchOptions(getIntialPropertiesFor("Group"))
                            .build();
                } else {
                    groupsFragment = CollRootGroupsFragment.newInstance();
                }
                openReactFragment(fm, groupsFragment);
                Resources resource = getResources();
                STNavigation.getInstance().setToolbarTitle(resource.getString(R.string.drawer_button_groups));
                STAppControl.getInstance().performSync(false, false, true);
                break;
        }

        if (doNotTrack) {
            doNotTrack = false;
        }

        // The menu is rebuilt for the new mCurrentScreen, and closeDrawer closes the drawer about
        // 200 ms later.
        supportInvalidateOptionsMenu();
        closeDrawer();
        return true;
    }

    /**
     * Replaces the container without a tag or back-stack entry; with a null fragment the
     * transaction is begun but never committed.
     */
    private void openReactFragment(FragmentManager fm, Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null) {
            ft.replace(R.id.fragment_container, fragment);

            ft.commit();
        }
    }

    /**
     * Launch options for the React component: one "screenName" string choosing which screen it
     * shows.
     */
    private Bundle getIntialPropertiesFor(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screenName", screenName);
        return bundle;
    }


    /**
     * Cancels the colleague notifications, resets the new colleague count and reports the
     * colleagues not yet notified to the server.
     */
    private void markColleaguesNotified() {
        // Both colleague-related notifications are cancelled before the database work, so they are
        // removed even if that work fails.
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Just in case kill any notifications
        notifMgr.cancel(STMUtil.NOTIF_COLL_ID);
        notifMgr.cancel(STMUtil.NOTIF_SUGGESTION_ID);

        // Reset the new colleague count to 0 and mark them notified
        try {
            STDataManager db = STAppControl.getInstance().getDatabase();
            if (db != null) {
                // The new-colleague count is reset first; the server is told only about colleagues
                // still marked not notified, and no request is sent when there are none.
                db.resetNewColleagues();

                // If any colleagues have not been notified yet - send the status
                ArrayList<STColleague> colleagues = db.getNotNotifiedColleagues();

                if ((colleagues != null) && (!colleagues.isEmpty())) {
                    NetworkRequest notifyReq = new NetReqSetNotifiedStatus(colleagues);
                    notifyReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        @Override
                        public void onSuccess(NetworkRequest netReq, Object result) {
                            if (result != null) {
                                // The result is expected to be an Integer; code 0 is logged as
                                // success and any other value as an error, with nothing else
                                // changed either way.
                                int code = ((Integer) result).intValue();
                                if (code == 0) {
                                    EPOCLogger.d("GCM",
                                            "Success response code from notification status request: " + code);
                                } else {
                                    EPOCLogger.e("GCM",
                                            "Error response code from notification status request: " + code);
                                }
                            }
                        }

                        @Override
                        public boolean onError(NetworkRequest netReq, STError error) {
                            // means unhandled error occurred - report it
                            EPOCLogger.e("Unhandled error during sync: " + NetReqSetNotifiedStatus.class.getName());
                            // Returns false from onError after logging.
                            return false;
                        }
                    });

                    // Add the notification status request to the queue
                    notifyReq.send();
                }
            }

        } catch (EPOCException e) {
            // A database failure is logged and the rest of the step is skipped; the notifications
            // are already cancelled by then.
            EPOCLogger.e("MessageThreadActivity", "Failed to fetch new colleagues", e);
        }
    }

    /**
     * Adds the loading fragment to the given transaction, which the caller then commits, or, with
     * a null transaction, to one it creates and commits itself. Any indicator already present is
     * removed first, so there is never more than one.
     */
    private void showActivityIndicator(FragmentTransaction ft, int textId) {
        EPOCLogger.d("SYNC", " Showing activity indicator.");
        if (isActive()) {
            boolean commitAfter = false;
            if (ft == null) {
                commitAfter = true;
            }

            LoadingIndicatorFragment fragment = LoadingIndicatorFragment.newInstance(getResources().getString(textId));

            if (fragment != null) {
                // With a caller transaction the old indicator is removed within it; with null,
                // hideActivityIndicator commits its own removal before the add below.
                hideActivityIndicator(ft);

                if (ft == null) {
                    ft = getSupportFragmentManager().beginTransaction();
                }

                // The indicator is added on top of the content in the same container rather than
                // replacing it.
                ft.add(R.id.fragment_container, fragment, LOADING_INDICATOR_TAG);

                if (commitAfter) {
                    ft.commit();
                }
            }
        }
    }

    /**
     * Hides the activity indicator if it's showing
     */
    private void hideActivityIndicator(FragmentTransaction ft) {
        // Same transaction rule as showActivityIndicator: the caller's transaction is used when
        // given, otherwise one is created and committed here.
        EPOCLogger.d("SYNC", " Removing activity indicator.");
        if (isActive()) {
            boolean commitAfter = false;
            if (ft == null) {
                commitAfter = true;
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment loading = fm.findFragmentByTag(LOADING_INDICATOR_TAG);
            // Nothing is done when no indicator exists or it is already detached or being removed,
            // so repeated hides are harmless.
            if ((loading == null) || (loading.isDetached()) || (loading.isRemoving())) {
                return;
            }

            if (ft == null) {
                ft = fm.beginTransaction();
            }

            ft.remove(loading);

            if (commitAfter) {
                ft.commit();
            }
        }
    }

    /**
     * Returns true when the screen's stored last-sync date equals the Unix epoch timestamp string,
     * which the code treats as no sync recorded yet. For example, chats with a last message sync
     * date of "1970-01-01T00:00:00.000+0000" returns true; any later date returns false. Screens
     * other than chats, colleagues and groups always return false.
     */
    public boolean checkForInitialSync(int screen) {
        EPOCLogger.d("SYNC", " Checking for null delta basis dates.");
        STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        switch (screen) {
            case SCREEN_THREADS:
                if (prefs.getLastMessageSyncDate().equals("1970-01-01T00:00:00.000+0000")) {
                    return true;
                }
                break;
            case SCREEN_COLLEAGUES:
                if (prefs.getLastColleagueSyncDate().equals("1970-01-01T00:00:00.000+0000")) {
                    return true;
                }
                break;
            case SCREEN_GROUPS:
                if (prefs.getLastGroupSyncDate().equals("1970-01-01T00:00:00.000+0000")) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Records the back tap, using a different tracking view when SCREEN_MELSANEX is current, and
     * forwards it to a fragment tagged "ReactNative" if one exists. Afterwards it finishes the
     * activity when chats is showing, and otherwise navigates to chats.
     */
    @Override
    public void onBackPressed() {
        Log.d("REACT_DEBUG", "onBackPressed");
        CLConstants.CLView clView = CLConstants.CLView.STMConversationsMenuView;
        if(mCurrentScreen == SCREEN_MELSANEX)
            clView = CLConstants.CLView.STMEssentialsDownloadView;
        STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
        if (clTracker != null)
            clTracker.trackSelected(clView, CLConstants.CLControl.BackButton, "control");

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("ReactNative");
        Log.d("REACT_DEBUG", "onBackPressed oldFragment=" + oldFragment);
        if (oldFragment != null) {
            ((ReactFragment)oldFragment).onBackPressed();
        }

        if (isConvFragShowing) {
            finish();
        } else {
            onNavigationItemSelected(MsgThreadActivity.SCREEN_THREADS);
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered; that case is logged instead of crashing.
     */
    private void checkAndUnregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                EPOCLogger.e("MsgThreadActivity", "Error while Unregistering receiver in checkAndUnregisterReceiver()", e);
            }
        }
    }

    /**
     * Unregisters through the application context's LocalBroadcastManager; a null receiver is
     * ignored and the same exception is logged.
     */
    private void checkAndUnregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                EPOCLogger.d("SYNC", " Unregistering receiver: " + receiver.getClass());
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(STAppControl.getInstance().
                        getContext());
                localBroadcastManager.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                EPOCLogger.e("MsgThreadActivity", "Error while Unregistering receiver in checkAndUnregisterLocalReceiver()", e);
            }
        }
    }

    /**
     * Marks the activity as stopped so the pending contact upload will not start.
     */
    @Override
    public void onStop() {
        super.onStop();
        isShutDown = true;
        checkAndUnregisterReceiver(mVerifReceiver);
    }

    /**
     * Syncs address book with the central server
     */
    private void syncAddressBook() {
        // Continues only when contact sync has been set, is enabled and has expired; if any of the
        // three is false, nothing is scheduled.
        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        if (!prefs.isContSyncDefined() || !prefs.getContSyncState() || !prefs.isContSyncExpired()) {
            return;
        }

        Handler handler = new Handler();

        // 1 minute delay before uploading the contacts
        final long INITIAL_DELAY = 60000L;

        // The upload waits 60 seconds, and the task is not posted again, so if the activity stops
        // first the upload is skipped until syncAddressBook is next called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShutDown) {
                    return;
                }

                new ContactsUploader(MsgThreadActivity.this)
                        .uploadContacts(new NetworkRequest.NetworkResponseListener() {
                            @Override
                            public void onSuccess(NetworkRequest netReq, Object result) {
                                // A successful upload stamps the sync time, which restarts the
                                // expiry window, and then requests fresh suggested colleagues.
                                prefs.setContSyncTimestampCurrent();

                                NetworkRequest syncSgResReq = new NetReqSyncSuggestedColleagues();
                                syncSgResReq.send();
                            }

                            // Upload errors are swallowed and the timestamp stays unchanged, so
                            // the next call tries again.
                            @Override
                            public boolean onError(NetworkRequest netReq, STError error) {
                                // do nothing in here
                                return true;
                            }
                        });
            }
        }, INITIAL_DELAY);
    }

    /**
     * Handles a notification target still on the intent, or else a pending reload, and then shows
     * the welcome overlay or the email reminder.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Intent startupParams = getIntent();
        if (startupParams.getExtras() != null && startupParams.getExtras().containsKey("xtra_notif_target_act")) {
            // getInt returns 0, which is SCREEN_THREADS, when the screen extra is missing.
            int screenTarget = startupParams.getExtras().getInt("xtra_notif_target_screen");
            EPOCLogger.i("onResume(), screenTarget=" + screenTarget);
            onNavigationItemSelected(screenTarget);
            // Consume the intent extra
            getIntent().removeExtra("xtra_notif_target_screen");
        } else if (needToReloadCurrentScreen) {
            // The flag is cleared before reselecting, so the reload happens once.
            needToReloadCurrentScreen = false;
            onNavigationItemSelected(mCurrentScreen);
        }

        // Until the welcome overlay has been dismissed, the email reminder is not checked on
        // resume.
        if (!appControl().getPreferenceManager().isTooltipShown("<welcome>")) {
            showWelcomeOverlay();
        } else {
            checkAndRequestEmailVerification();
        }
    }

    /**
     * Ask the user to verify his/her email if a reminder was not shown a day ago
     */
    private void checkAndRequestEmailVerification() {
        // No reminder for a missing user, a verified email or enterprise users.
        STUser user = STUser.getCurrentUser();
        if (user == null || user.isEmailVerified() || user.isEnterprise()) {
            return;
        }

        long reminderLastShown = appControl().getPreferenceManager().getVerifyEmailReminderLastShown();
        long currentTime = System.currentTimeMillis();
        // The reminder waits until more than a full day has passed. For example, last shown at
        // 10:00 and checked at 09:59 the next day gives 86,340,000 ms, which is not more than
        // 86,400,000, so nothing is shown; 0 means never shown and shows it at once.
        if (reminderLastShown != 0 && (currentTime - reminderLastShown) <= EMAIL_VERIFICATION_REMINDER_PERIOD) {
            return;
        }

        STSpecialDialog dialog = STSpecialDialog.newInstance(R.drawable.ic_special_dialog_verify_email,
                        R.string.verify_email_title, R.string.verify_email_text_ce,
                        R.string.verify_email_button);
        dialog.setButton1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MsgThreadActivity.this, VerifyEmailActivity.class);
                intent.putExtra("mode", 0);
                intent.putExtra("isInApp", true);
                intent.putExtra("shouldRequestCode", true);
                startActivity(intent);
            }
        });
        dialog.show(getSupportFragmentManager(), "verifyEmail");

        // The time is stored when the dialog is shown, not when the user acts on it.
        appControl().getPreferenceManager().setVerifyEmailReminderLastShown(System.currentTimeMillis());
    }

    /**
     * Fills the overlay with a greeting and user-type text, tells the server the overlay was
     * viewed, and wires both the button and the overlay itself to dismiss it. Nothing happens
     * without a current user.
     */
    private void showWelcomeOverlay() {

        // Show the welcome overlay if there is a current user
        STUser stUser = STUser.getCurrentUser();
        if (stUser != null) {
            FrameLayout overlay = (FrameLayout) findViewById(R.id.welcome_overlay);
            TextView title = (TextView) overlay.findViewById(R.id.title);
            TextView overlayText = (TextView) overlay.findViewById(R.id.overlay_text);
            // A null first name leaves the greeting with only the title text and a trailing space.
            title.setText(getResources().getString(R.string.welcome_overlay_title) + " " + (stUser.getFirstName() != null ? stUser.getFirstName() : ""));
            // Community-enterprise users get the domain-based text, other enterprise users the
            // enterprise name, and all others the default text.
            if (STUser.getCurrentUser().isCommunityEnterprise()) {
                overlayText.setText(getResources().getString(
                        R.string.welcome_community_enterprise_overlay_text, STUser.getCurrentUser().getDomain()));
            } else if (STUser.getCurrentUser().isEnterprise()) {
                overlayText.setText("Your colleagues from " + STUser.getCurrentUser().getEnterpriseName() + " "
                        + getResources().getString(R.string.welcome_athenanet_user_overlay_text_postfix));
            } else {
                overlayText.setText(R.string.welcome_epoc_user_overlay_text);
            }

            // The viewed request is sent each time the overlay is shown, before the user dismisses
            // it.
            new NetReqSetWelcomeViewed().send();
            Button continueBtn = (Button) overlay.findViewById(R.id.continue_btn);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing records "<welcome>", which enables the menu tooltips on the
                    // rebuilt menu and switches later resumes to the email check, then shows the
                    // password-expiry dialog when due.
                    findViewById(R.id.welcome_overlay).setVisibility(View.GONE);
                    (appControl().getPreferenceManager()).setTooltipShown("<welcome>");

                    // Now we re-evaluate the options menu and show tooltips
                    invalidateOptionsMenu();
                    // Once the welcome overlay was dismissed, we can show the password reset dialog
                    // if it's about to expire
                    showPasswordReset();
                }
            });
            // A tap anywhere on the overlay dismisses it exactly as the button does.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.welcome_overlay).setVisibility(View.GONE);
                    (appControl().getPreferenceManager()).setTooltipShown("<welcome>");

                    // Now we re-evaluate the options menu and show tooltips
                    invalidateOptionsMenu();
                    // Once the welcome overlay was dismissed, we can show the password reset dialog
                    // if it's about to expire
                    showPasswordReset();
                }
            });

            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Network errors with codes other than 0 and 15 that are not fatal replace the content with
     * the retry screen when shouldShowLoadingError agrees; every other error goes to the
     * superclass handler.
     */
    @Override
    public boolean handleError(STError error, Object source) {
        boolean handled = false;
        int errorCode = error.getCode();
        NetworkRequest netReq = null;
        if (source instanceof NetworkRequest) {
            netReq = (NetworkRequest) source;

            if ((errorCode != 0) && (errorCode != 15) && !NetworkErrorHandler.isFatalError(errorCode)) {
                EPOCLogger.d("SYNC", " error code is " + errorCode);
                EPOCLogger.d("SYNC", " network request is " + source.getClass());
                if (shouldShowLoadingError(netReq)) {
                    handled = true;
                }
            }
        }

        // Not handled here - pass it to the default handler
        if (!handled) {
            // The result of the superclass handler becomes this method's result.
            handled = super.handleError(error, source);

        } else {
            showLoadingErrorFragment(errorCode, netReq);
        }

        return handled;
    }

    /**
     * Network exceptions show the retry screen when the current screen has not finished its first
     * sync: first matched against the request class named by the exception, then for any request.
     * Anything not handled goes to the superclass.
     */
    @Override
    public boolean onApplicationException(EPOCException exception) {
        boolean handled = false;
        if ((exception != null) && EPOCException.isNetworkException(exception)) {
            String className = exception.getClassName();

            if (className != null) {
                try {
                    // Retrieve the source class and recreate an instance object for comparison check
                    // against a NetworkRequest class and its descendants
                    Class sourceClazz = Class.forName(className);
                    // Recreates the request from its class name to test its type; a class without
                    // a public no-argument constructor throws, the error is logged, and the check
                    // below still runs.
                    Object retrievedValue = sourceClazz.getConstructor().newInstance();

                    if (retrievedValue instanceof NetworkRequest) {
                        if (shouldShowLoadingError((NetworkRequest) retrievedValue)) {
                            showLoadingErrorFragment(exception, (NetworkRequest) retrievedValue);
                            handled = true;
                        }
                    }
                } catch (Exception e) {
                    EPOCLogger.e("MsgThreadActivity", "Error while generating class name in onApplicationException()", e);
                }
            }

            // Falls back to matching any request, so a first-sync failure is still shown when the
            // class could not be checked.
            if ((!handled) && (shouldShowLoadingError(null))) {
                showLoadingErrorFragment(exception, null);
                handled = true;
            }

        }

        // Exception type we cannot handle - pass the exception up
        if (!handled) {
            handled = super.onApplicationException(exception);
        }

        return handled;
    }

    /**
     * Checks whether the initial sync error screen should be shown for the current screen,
     * optionally restricted to the matching network request type.
     */
    private boolean shouldShowLoadingError(NetworkRequest netReq) {
        // True only when the current screen is chats, colleagues or groups, its last-sync date is
        // the epoch string, and the request is null or of that screen's sync type. For example, on
        // colleagues with no colleague sync, a NetReqSyncMessages failure gives false, while a
        // null request gives true.
        STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        switch (mCurrentScreen) {
            case SCREEN_THREADS:
                if (prefs.getLastMessageSyncDate().equals("1970-01-01T00:00:00.000+0000")
                        && ((netReq == null) || ((netReq != null) && (netReq instanceof
                        NetReqSyncMessages)))) {
                    return true;
                }
                break;
            case SCREEN_COLLEAGUES:
                if (prefs.getLastColleagueSyncDate().equals("1970-01-01T00:00:00.000+0000")
                        && ((netReq == null) || ((netReq != null) && (netReq instanceof
                        NetReqSyncColleagues)))) {
                    return true;
                }
                break;
            case SCREEN_GROUPS:
                if (prefs.getLastGroupSyncDate().equals("1970-01-01T00:00:00.000+0000")
                        && ((netReq == null) || ((netReq != null) && (netReq instanceof
                        NetReqSyncGroups)))) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Displays an error message in this current Activity
     */
    private void showLoadingErrorFragment(Object error, NetworkRequest netReq) {
        // Replaces the whole container with the retry fragment, passing the error, the request,
        // this activity and a readable screen name; inactive activities show nothing.
        if (isActive()) {
            EPOCLogger.d("SYNC", " Showing initial sync error.");
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            LoadingErrorRetryFragment loadingErrorFragment = new LoadingErrorRetryFragment();
            loadingErrorFragment.setParameters(error, netReq, this, currentScreenName());
            ft.replace(R.id.fragment_container, loadingErrorFragment, LOADING_RETRY_TAG);

            ft.commit();
        }
    }

    /**
     * Screen label used in the retry screen; ids with no case, such as SCREEN_MY_PROFILE,
     * SCREEN_MELSANEX and SCREEN_NONE, get the generic text.
     */
    public String currentScreenName() {
        switch (mCurrentScreen) {
            case SCREEN_THREADS:
                return "chats";
            case SCREEN_PROVIDER_DIRECTORY:
                return "provider directory";
            case SCREEN_COLLEAGUES:
                return "colleagues";
            case SCREEN_ENTERPRISE:
                return "enterprises";
            case SCREEN_HELP:
                return "help";
            case SCREEN_SETTINGS:
                return "settings";
            case SCREEN_GROUPS:
                return "groups";
            default:
                return "the current screen";
        }
    }

    /**
     * The superclass handles the alert first. "retry" after a database-corruption error defers a
     * reload to the next resume, while "retryLoading" reloads the current screen at once.
     */
    @Override
    public void onAlertButton(String operation, int param, Object dialog) {
        super.onAlertButton(operation, param, dialog);
        if (operation != null) {
            if (operation.equalsIgnoreCase("retry")) {
                if (DBErrorHandler.isDBCorruptError(param)) {
                    needToReloadCurrentScreen = true;

                }
            } else if (operation.equalsIgnoreCase("retryLoading")) {
                onNavigationItemSelected(mCurrentScreen);
            }
        }
    }

    /**
     * Shows the home button and marks it as the drawer control on the app's toolbar wrapper.
     */
    @Override
    protected void setupActionBar(int icon) {
        super.setupActionBar(icon);
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
        getToolbar().setDisplayHomeAsDrawerEnabled(true);
    }

    /**
     * Finds the drawer and any fragment already in the drawer slot, then builds the toggle whose
     * callbacks switch the toolbar between title and logo, hide or show the badge, and forward
     * open and close to mDrawerFragment.
     */
    private void setupDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // This lookup is replaced by the new DrawerFragment that initializeDrawerFragment creates
        // right after.
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawer,
                getToolbar(), R.string.app_name, R.string.drawer_button_chats) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getToolbar().showTitle(true);
                getToolbar().showLogo(false);
                getToolbar().showBadge(true);
                // Removing "view" on close means only open-drawer tracking carries it.
                clBackButtonMap.remove("view");
                mDrawerFragment.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getToolbar().showTitle(false);
                getToolbar().showLogo(true);
                getToolbar().showBadge(false);
                mDrawerFragment.onDrawerOpened(drawerView);
                STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
                Bundle params = STAppControl.getInstance().getStartupAppParams();
                if(params != null) {
                    // "linkedFrom" is added once, when the startup params say the app was opened
                    // from "ESSENTIALS"; the param is then removed but the map entry stays for
                    // later opens.
                    if ("ESSENTIALS".equalsIgnoreCase(params.getString("FROM_APPLICATION"))) {
                        clBackButtonMap.put("linkedFrom", "Essentials");
                        params.remove("FROM_APPLICATION");
                    }
                }
                if(clTracker != null) {
                    clTracker.trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
                            CLConstants.CLControl.DrawerButton);
                    // A copy of the map is passed, so later changes to clBackButtonMap do not
                    // alter the event already sent.
                    clTracker.
                            trackViewAppeared(CLConstants.CLView.STMMainMenuView, new HashMap(clBackButtonMap));
                }

                clBackButtonMap.put("view",CLConstants.CLView.STMMainMenuView);
            }
        };

        // The toggle's own icon is disabled; the toolbar's navigation click below toggles the
        // drawer instead.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(null);
        getToolbar().setBadgeCount(STNavigation.getInstance().getTotalCount());

        getToolbar().setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        drawer.setDrawerListener(drawerToggle);
        // Paired with deleteObserver in onDestroy; the toolbar then follows title and count
        // changes published through STNavigation.
        STNavigation.getInstance().addObserver(getToolbar());
    }

    @Override
    protected void onDestroy() {
        // Removes the toolbar and drawer-fragment observers added in setupDrawer and
        // initializeDrawerFragment, and this activity from the thread manager, so the singletons
        // keep no reference to a destroyed activity.
        STNavigation.getInstance().deleteObserver(getToolbar());
        STNavigation.getInstance().deleteObserver(mDrawerFragment);
        STAppControl.getChatThreadListManagerInstance().deleteObserver(this);
        // A recreated activity skips the late create actions, so a pending receiver is kept
        // through a recreation and dropped only when the screen is finished.
        if (isFinishing()) {
            checkAndUnregisterLocalReceiver(mInitialSyncReceiver);
        }
        super.onDestroy();
    }

    /**
     * Used by the toolbar navigation click and opens or closes the start drawer based on its
     * current state.
     */
    private void toggleDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Sizes the drawer to two thirds of the screen width using integer math, then adds a new
     * DrawerFragment and registers it with STNavigation. For example, a width of 1080 px gives
     * 1080 × 2 / 3 = 720 px.
     */
    private void initializeDrawerFragment() {
        FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.drawer_container);
        int rawSizeX = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerFrame.getLayoutParams();
        params.width = rawSizeX;
        mDrawerFragment = new DrawerFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.drawer_container, mDrawerFragment);
        ft.commit();
        STNavigation.getInstance().addObserver(mDrawerFragment);

    }

    /**
     * Closes the drawer 200 ms after navigation. The Timer runs its task on a background thread,
     * so the close is posted back through a Handler created on the calling thread, which is the
     * thread allowed to touch the views.
     */
    private void closeDrawer() {
        final Handler handle = new Handler();
        Timer timer= new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        drawer.closeDrawer(GravityCompat.START);
                    }
                });
            }
        };

        timer.schedule(task, 200L);
    }


    /**
     * A count of 0 shows only the chats label; any other count appends it in brackets. For
     * example, 3 gives the chats label followed by " (3)".
     */
    private void setChatTitle(final int chatCount) {
        if (chatCount == 0) {
            STNavigation.getInstance().setToolbarTitle(getResources().getString(R.string.drawer_button_chats));
        } else {
            String count = " (" + chatCount + ")";
            SpannableString title = new SpannableString(getResources().getString(R.string.drawer_button_chats) + count);
            STNavigation.getInstance().setToolbarTitle(title);
        }
    }

    /**
     * Both toolbar animators come from XML; the drawer ones are clones retargeted to the drawer
     * and carry the same listeners.
     */
    private void initializeToolbarAnimation() {

        mToolbarHideAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.toolbar_hide);
        mToolbarHideAnimator.setTarget(getToolbar());
        mToolbarHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of a hide the drawer offset is reset and the toolbar leaves the
                // layout.
                drawer.setTranslationY(0);
                getToolbar().setVisibility(View.GONE);
            }
        });

        mToolbarShowAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.toolbar_show);
        mToolbarShowAnimator.setTarget(getToolbar());
        mToolbarShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                getToolbar().setVisibility(View.VISIBLE);
                // Before a show, toolbar and drawer are moved up by the toolbar height so the
                // animation slides them back into place.
                getToolbar().setTranslationY(getResources().getDimension(R.dimen.toolbar_max_height_negative));
                drawer.setTranslationY(getResources().getDimension(R.dimen.toolbar_max_height_negative));
            }
        });

        mDrawerHideAnimator = mToolbarHideAnimator.clone();
        mDrawerHideAnimator.setTarget(drawer);
        mDrawerShowAnimator = mToolbarShowAnimator.clone();
        mDrawerShowAnimator.setTarget(drawer);

    }

    /**
     * Starts an animation only when the toolbar's visibility differs from the request, so repeated
     * calls with the same value do nothing.
     */
    private void showToolbar(boolean show) {
        if (show && (getToolbar().getVisibility() == View.GONE)) {
             mToolbarShowAnimator.start();
            mDrawerShowAnimator.start();

        } else if (!show && (getToolbar().getVisibility() == View.VISIBLE)) {
            mToolbarHideAnimator.start();
            mDrawerHideAnimator.start();
        }
    }

    /**
     * Shows our dialog warning the user that the password is about to expire, if the
     * user should be reminded about it
     */
    private void showPasswordReset() {
        // When a reminder is due, the "last time" flag is set if the first reminder was already
        // shown, otherwise the "first time" flag, and then the dialog is shown.
        if (STUser.getCurrentUser().shouldRemindAboutPasswordExpiration()) {
            if (STAppControl.getInstance().getPreferenceManager().isPasswordExpiredFirstShown()) {

                // If expiration was shown before, we should set expiredLastTime to true
                STAppControl.getInstance().getPreferenceManager().setPasswordExpiryLastTime(true);
            } else {

                // If expiration wasn't shown before, we should set expiredFirstTime to true
                STAppControl.getInstance().getPreferenceManager().setPasswordExpiryFirstTime(true);
            }

            passwordAboutToExpireAlertView();
        }
    }

    private void passwordAboutToExpireAlertView() {

        //Dialog displayed if password is about to expire
        String pwd_about_to_expire_title = getResources().getString(R.string.pwd_about_to_expire_title);
        String pwd_about_to_expire_body = null;
        // Exactly 1 day uses the singular string; any other count, 0 included, uses the plural
        // string.
        if (STUser.getCurrentUser().daysUntilAthenaNetExpiration() == 1) {
            pwd_about_to_expire_body =
                    getResources().getString(R.string.pwd_about_to_expire_day_body,
                            STUser.getCurrentUser().daysUntilAthenaNetExpiration());
        } else {
            pwd_about_to_expire_body =
                    getResources().getString(R.string.pwd_about_to_expire_days_body,
                            STUser.getCurrentUser().daysUntilAthenaNetExpiration());
        }

        final STAlertDialog dialog = new STAlertDialog.Builder(this)
                .addPositiveButton(R.string.reset)
                .addNegativeButton(R.string.pd_choice_not_now)
                .addTitle(pwd_about_to_expire_title)
                .addText(pwd_about_to_expire_body)
                .create();
        // The tracker is read once and shared by both button listeners; either listener skips
        // tracking when it is null.
        final STCLTrackManager clTracker = STAppControl.getInstance().getSTCLTracker();
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (clTracker != null)
                    clTracker.trackSelectedControl(CLConstants.CLView.STMPasswordExpirationRemainderPopupView,
                            CLConstants.CLControl.ResetButton);

                launchResetPassword();
            }
        });

        dialog.setNegativeButtonListener(new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 if (clTracker != null)
                                                     clTracker.trackSelectedControl(CLConstants.CLView.STMPasswordExpirationRemainderPopupView,
                                                     CLConstants.CLControl.NotNowButton);
                                             }
                                         }
        );

        FragmentManager fm = getSupportFragmentManager();

        if (clTracker != null)
            clTracker.trackViewAppeared(CLConstants.CLView.STMCancelCreateAccountView);
        dialog.show(fm, ALERT_PASSWORD_EXPIRATION);
    }

    /**
     * Starts CreatePasswordActivity in reset mode, passing the current username and the reset
     * type.
     */
    private void launchResetPassword() {
        Intent intent = new Intent(MsgThreadActivity.this, CreatePasswordActivity.class);
        Bundle extras = new Bundle();
        extras.putString(ATHENA_NET_USERNAME, STUser.getCurrentUser().getusername());
        extras.putBoolean("athenaNetResetPassword", true);
        extras.putString("athenaNetPasswordType", "athenaNetResetPassword");
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * The log-out button shows the logging-out indicator, logs out through the application object
     * and then clears the profile picture cache.
     */
    private void launchLogOutDialog() {
        final STAlertDialog dialog = new STAlertDialog.Builder(this)
                .addPositiveButton(R.string.log_out)
                .addNegativeButton(R.string.cancel)
                .addTitle(R.string.log_out_dialog_title)
                .addText(R.string.log_out_dialog_text)
                .create();
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                showActivityIndicator(null, R.string.logging_out_title);
                STAppControl.getInstance().logout();
                ProfilePicLoader.getInstance(MsgThreadActivity.this).clearCache();
            }
        });

        dialog.show(getSupportFragmentManager(), LOG_OUT_TAG);
    }


    /**
     * Every pop-up first removes the loading indicator, so a dialog is never shown over it.
     */
    @Override
    protected void showPopUp(DialogFragment dialog, String tag) {
        hideActivityIndicator(null);
        super.showPopUp(dialog, tag);
    }

    /**
     * Removes a fragment tagged "ReactNative" when present; otherwise nothing happens.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("ReactNative");
        Log.d("REACT_DEBUG", "invokeDefaultOnBackPressed oldFragment=" + oldFragment);
        if (oldFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        }
    }

    @Override
    public void onPermissionDenied(int i) {

    }

    @Override
    public void onPermissionGranted(int i) {

    }

    /**
     * Receives thread-list manager notifications; data has to be an Integer event id, and only
     * UPDATE_CHAT_THREAD_LIST refreshes the chats title from the manager's unread count.
     */
    @Override
    public void update(Observable observable, Object data) {
        int eventId = ((Integer)data).intValue();
        if(eventId == STChatThreadListManager.UPDATE_CHAT_THREAD_LIST) {
            setChatTitle(STAppControl.getChatThreadListManagerInstance().getUnreadChatCount());
        }

    }
}
