/*
 * Base activity for the directory screens. onCreate runs actionBarHook before the platform
 * onCreate, notifies static state monitors and registers a shutdown manager. If the app is exiting
 * it finishes at once; otherwise it reopens the databases when saved state says they were open,
 * then calls createActivity, which subclasses override to build their screen. It also restarts a
 * shared inactivity timer on every touch and resume, and shows a loading dialog through its
 * handler. Home and up navigation are guarded against double taps by an atomic flag, and a
 * no-network fragment can be swapped into the fragment container.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.NoNetworkFragment;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.STToolbar;
import com.melsanex.epocbase.EPOCShutdownManager;
import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.epocutil.dialogs.EpocProgressDialog;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDBaseActivity extends AppCompatActivity {
	
	public static final boolean DEVELOPMENT_IN_PROGRESS = true;
	
	public boolean mInitialized;
	
	/**
	 * used for on save instance to determine if we need to re-open the db
	 */
	protected final static String DBOPENSTATE = "DBOPENSTATE";
	
	protected static final int RETURN_CODE_NONETWORK = 2222;
	
	/**
	 * Message code the handler treats as a loading-dialog request; every other code goes to
	 * handleHandlerMessage.
	 */
	protected static final int HANDLER_MESSAGE_PROGRESS_DIALOG = 4;
	
	/**
	 * Non-null from launchNoNetworkFragment until removeNoNetworkFragment; while set, the up
	 * button does not go back.
	 */
	private NoNetworkFragment mNoNetworkFragment;
	
	/**
	 * Set by showLoadingDialog and cleared by closeLoadingDialog, so a close that happens before
	 * the queued message is handled stops the dialog from opening.
	 */
	private boolean openingLoadingDialog = false;
	/**
	 * Guards openingLoadingDialog and loadingDialog between callers of show/close and the handler.
	 */
	private final Object loadingDialogMonitor = new Object();
	
	/**
	 * handle intent info for subclasses
	 */
	protected String intentExtraInfo;
	
	private EpocProgressDialog loadingDialog;
	
	//
	//		Double tap prevention
	//
	private AtomicBoolean navigationInProgress = new AtomicBoolean();
	
	protected WindowManager windowManager;

	protected boolean navigatorActivityClosedCalled;

	/**
	 * Shared by every instance; add and remove are synchronized on the class.
	 */
	private static List<ActivityStateChangeMonitor> monitors = new ArrayList<ActivityStateChangeMonitor>();
	
	public static synchronized void addActivityStateChangeMonitor(ActivityStateChangeMonitor monitor) {
		monitors.add(monitor);
	}

	public static synchronized void removeActivityStateChangeMonitor(ActivityStateChangeMonitor monitor) {
		monitors.remove(monitor);
	}
	
	private EPOCShutdownManager shutdownManager = null;
	/**
	 * True after onCreate and onPostResume, false after onSaveInstanceState and onStop;
	 * launchNoNetworkFragment requires it.
	 */
	private boolean isActive = false;

	public boolean isActive() { return isActive; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// hook for subclasses, runs before super.onCreate
		actionBarHook();
		
		super.onCreate(savedInstanceState);
		
		isActive = true;
		
		for (ActivityStateChangeMonitor monitor : monitors) {
			monitor.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.CREATE);
		}
		
		if (shutdownManager == null) {
			shutdownManager = new EPOCShutdownManager(this);
		}
		// Registration happens on every create, but a manager is only built when this instance has
		// none.
		shutdownManager.register();

		
		boolean exiting = PDBridge.getInstance().isAppExiting();
		
		EPOCLogger.d("LIFECYCLE onCreate (" + this.getClass().getCanonicalName() + ") exiting?" + exiting);
		
		//abort any further lifecycle stuff if we're exiting ...
		if (exiting) {
			// The return skips database reopening and createActivity, so subclasses never build
			// their screen while the app exits.
			super.finish();
			return;
		}
		
		// initActivityOnResume starts false and nothing in this class assigns it, so this block
		// runs on every create that is not exiting.
		if (!initActivityOnResume) {
			
			// reopen the databases if they were open when the state was saved
			if (savedInstanceState != null) {
				// The key is absent unless onSaveInstanceState found the database open, and
				// getBoolean then yields false, so no reopen happens.
				Boolean isDBStateOpen = savedInstanceState.getBoolean(DBOPENSTATE);
				if (isDBStateOpen) {
					if (!DirectorySetup.getInstance().getDirectoryDAO()
							.isDbOpened()) {
						EPOCLogger.d(this, " LIFECYCLE Reopening databases onCreate");
						DirectorySetup.getInstance()
								.reopenDirectoryDatabaseConnection();
					}
				}
			}
			
			// Runs only after the databases are reopened, so subclass setup can query them.
			createActivity(savedInstanceState);

		}
		
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		isActive = true;
	}
	
	/**
	 * Default setup stores "extraInfo" in intentExtraInfo and configures the action bar;
	 * subclasses that override it should call super, as the state list does.
	 */
	protected void createActivity(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		String uri = intent.getDataString();
		
		// keep the extra info passed by the caller
		if (intent.getExtras() != null) {
			try {
				intentExtraInfo = intent.getExtras().getString("extraInfo");
			} catch (Exception e) {
			}
		}
		EPOCLogger.d(this, "Activity launch URI " + uri);
		// Kept for subclasses; only assigned when createActivity runs.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		ActionBar actionBar = getSupportActionBar();
		String title = getTitle().toString();
		if (Strings.isNullOrBlank(title) || "athenaText".equals(title)) {
			// title was not set in the manifest, fall back to the app title
			setTitle(PDBridge.getInstance().getAppTitle());
			title = getTitle().toString();
		}
		
		// title is read again after the fallback, so it holds the title now shown.
		// The listed titles skip this action bar setup.
		if (!Strings.isNullOrEmpty(title) && actionBar != null && !title.equals("Foreign Languages") && !title.equals("Specialty") && !title.equals("Add Insurances") && !title.equals("Verify Physician Search") && !title.equals("Select Country") && !title.equals("Select State") && !title.equals("Select Medical School") && !title.equals("Professional Organizations")) {
			actionBar.setTitle(getTitle());
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}else{
			EPOCLogger.e("No Title for the selected screen!");
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Cancel then start restarts the shared countdown, so it measures time since the user's
		// last touch.
		CountDownTimer timer = PDBridge.getInstance().getPDTimer().getTimer();
		timer.cancel();
		timer.start();
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isActive = false;
		
		// remember whether the db was open so onCreate can reopen it
		
		if (outState != null) {
			// A failure here is only logged; the bundle then lacks the flag and onCreate will not
			// reopen the databases.
			try {
				if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
					EPOCLogger.d(this, " LIFECYCLE onSaveInstanceState save db is open");
					outState.putBoolean(DBOPENSTATE, true);
				}
			} catch (Exception e) {
				EPOCLogger.e(
						"Could not get DirectoryDAO to check and save open state",
						e);
			}
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		boolean exiting = PDBridge.getInstance().isAppExiting();
		EPOCLogger.d(this + " LIFECYCLE onRestart exiting?" + exiting);

		// abort any further lifecycle stuff if we're exiting ...
		if (exiting) {
			super.finish();
			return;
		}
	}

	public void showLoadingDialog() {
		showLoadingDialog("Loading. Please wait...");
	}
	
	/**
	 * Posting to the handler means the dialog appears when the message is processed, not during
	 * this call.
	 */
	public void showLoadingDialog(String message) {
		synchronized (loadingDialogMonitor) {
			openingLoadingDialog = true;
			Message msg = new Message();
			msg.what = PDBaseActivity.HANDLER_MESSAGE_PROGRESS_DIALOG;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Clearing openingLoadingDialog also cancels a show request that is still queued.
	 */
	public void closeLoadingDialog() {
		synchronized (loadingDialogMonitor) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			openingLoadingDialog = false;
			loadingDialog = null;
		}
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		CountDownTimer timer = PDBridge.getInstance().getPDTimer().getTimer();
		timer.cancel();
		timer.start();
		
		EPOCLogger.d(this, " LIFECYCLE onResume");
		
		for (ActivityStateChangeMonitor monitor : monitors) {
			monitor.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.RESUME);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		EPOCLogger.d(this, " LIFECYCLE onPause");
		
		for (ActivityStateChangeMonitor monitor : monitors) {
			monitor.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.PAUSE);
		}
		
		hideSoftKeyboard();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
		// Closing here keeps a loading dialog from outliving the visible activity.
		closeLoadingDialog();
	}
	
	@Override
	protected void onDestroy() {
		EPOCLogger.d(this, " LIFECYCLE onDestroy");
		
		for (ActivityStateChangeMonitor monitor : monitors) {
			monitor.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.DESTROY);
		}
		
		super.onDestroy();
	}
	
	//
	//	OutOfMemoryErrors while inflating layouts are caught here
	//
	@Override
	public void setContentView(int layoutResID) {
		try {
			// If inflation runs out of memory the error is logged and the screen has no content,
			// so later findViewById lookups can return null.
			super.setContentView(layoutResID);
		} catch (OutOfMemoryError e) {
			EPOCLogger.e("Not enough bitmap memory available to inflate layout. Catching this exception to not crash the app.");
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The flag is only set here, never cleared, so later taps do nothing until
        // clearNavigationInProgress is called.
        if (item.getItemId() == R.id.menu_item_melsanex_home) {
    		//
    		//	Double tap prevention
    		//
			if(navigationInProgress.compareAndSet(false, true)){
        		
	            PDBridge.getInstance().exitProviderDirectory(this, false);
            }
        	
        	return true;
        }
        if (item.getItemId() == android.R.id.home) {
    		//
    		//	Double tap prevention
    		//
    		if(navigationInProgress.compareAndSet(false, true)){
    			// With the no-network fragment shown, the tap is reported as unhandled and back is
    			// not triggered.
    			if(mNoNetworkFragment != null){
    				return false;
    			}else{
    				this.onBackPressed();
    			}
    		}
        	return true;
        }
        	 return super.onOptionsItemSelected(item);
    }
	
	/**
	 *	Attempts to set a flag which guarantees that at most one Activity navigation is triggered.
	 *
	 *	@return Whether or not the navigation flag was set successfully 
	 */
	public boolean setNavigationInProgress() {
		// The first caller gets true; every later call gets false until clearNavigationInProgress
		// resets the flag.
		return navigationInProgress.compareAndSet(false, true);
	}

	/**
	 *	Clears any flag preventing a navigation, allowing subsequent navs
	 */
	public void clearNavigationInProgress() {
		navigationInProgress.set(false);
	}
	
	@Override
	public WindowManager getWindowManager() {
		return super.getWindowManager();
	}	

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so the
	 * dialog work runs there.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != HANDLER_MESSAGE_PROGRESS_DIALOG) {
				handleHandlerMessage(msg);
			} else {
				synchronized (loadingDialogMonitor) {
					// A second show request while a dialog is visible only changes its text.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						// already shown, just update message
						loadingDialog.setMessage((String)msg.obj);
					} else if (openingLoadingDialog) {
						// only open dialog is we're not due for close
						if (!isFinishing())
							loadingDialog = EpocProgressDialog.show(PDBaseActivity.this, "", (String)msg.obj, true);
					}
					// Cleared after every progress message, so a repeated message can only update
					// an existing dialog.
					openingLoadingDialog = false;
				}
			}
		}
	};

	/**
	 * Hook for subclasses to handle their own message codes; the default only logs.
	 */
	protected void handleHandlerMessage(Message msg) {
		EPOCLogger.d(this, "handleHandlerMessage msg:" + msg);
	}
	
	public CLConstants.CLView getViewName() {		
		return null;
	}

    public static void showSoftKeyboard(View v) {
		// Uses the bridge's context, not this activity, so it works from static callers.
		InputMethodManager imm = (InputMethodManager) PDBridge.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }
    
    public static void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) PDBridge.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    public void hideSoftKeyboard() {
    	View view = this.getCurrentFocus();
    	if(view != null) hideSoftKeyboard(view);
    }
    
    private boolean initActivityOnResume = false;
	public boolean isInitialized() {
		return mInitialized;
	}
	public void launchNoNetworkFragment() {
		launchNoNetworkFragment(NoNetworkType.GENERAL);
	}
	
	public void launchNoNetworkFragment(NoNetworkType type){
		// Committing after onSaveInstanceState would throw IllegalStateException, which the
		// isActive check avoids.
		if (!isFinishing() && isActive){
			Bundle networkTypeBundle = new Bundle();
			// The type travels as its ordinal, so the fragment must decode it with the same enum
			// order.
			networkTypeBundle.putInt("NoNetworkType", type.ordinal());
			mNoNetworkFragment = new NoNetworkFragment();
			mNoNetworkFragment.setArguments(networkTypeBundle);
			
			FragmentManager mNoNetworkManager = getSupportFragmentManager();
		    FragmentTransaction mNoNetworkTransaction = mNoNetworkManager.beginTransaction();
		    // Replace removes whatever fragment already sits in R.id.fragment_container.
		    mNoNetworkTransaction.replace(R.id.fragment_container, mNoNetworkFragment);
		    mNoNetworkTransaction.commit();
		}
	}
	
	public void removeNoNetworkFragment(){
		if(mNoNetworkFragment != null){
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(mNoNetworkFragment).commit();
			mNoNetworkFragment = null;
			// Rebuilds the options menu now that the no-network state has ended.
			supportInvalidateOptionsMenu();
		}
	}
	
	public boolean isNoNetworkFragmentShowing(){
		return (mNoNetworkFragment != null);
	}

	protected STToolbar mToolbar;
	/**
	 * initializeToolbar must run first; setToolbarType uses getToolbar() and getSupportActionBar()
	 * without null checks, so the layout must contain R.id.toolbar.
	 */
	protected void setupActionBar() {
		initializeToolbar();
		setToolbarType();
	}

	/**
	 * Called before super.onCreate and before any content view is set.
	 */
	protected void actionBarHook() {
		// empty by default, subclasses may override
	}
	
	protected void initializeToolbar() {
		mToolbar = (STToolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}
		
	}

	public STToolbar getToolbar() {
		return mToolbar;
	}
	
	private void setToolbarType() {
		getToolbar().setDisplayHomeAsUpEnabled(
				getSupportActionBar(), true);
		setTitle("");
		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.ic_nav_up);
		getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_backgroud));		
	}
}
