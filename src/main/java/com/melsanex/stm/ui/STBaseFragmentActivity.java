/*
 * Base activity for the app's screens. It owns one fragment bus shared by its fragments, tracks
 * whether it is active and resumed, and enforces the PIN timeout. Each resume and each touch
 * restarts the shared countdown timer from STAppControl. On resume, the time spent in the
 * background, the security manager's expiry flag and database availability decide whether
 * onPinExpired runs. Across recreation a key is backed up into, and restored from, the instance
 * state through the security manager. It also shows alert dialogs, either directly or when a local
 * showDialogBroadcast arrives while resumed, and sets up the toolbar.
 */
package com.melsanex.stm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseFragmentActivity;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBus;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STToolbar;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.DefaultErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.user.STUser;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * This class is used to expose the Fragment Bus at the parent Activity level; all fragments that contain this parent
 * activity will share a single instance of the fragment bus.
 */
public class STBaseFragmentActivity extends EPOCBaseFragmentActivity implements ErrorHandler,ErrorHandlerCallbacks,DefaultHardwareBackBtnHandler {
    /**
     * One bus per activity instance. Every fragment hosted here reaches the same object through
     * getFragmentBus.
     */
    private final STBus mFragmentBus = new STBus();
    /**
     * Created in onCreate, and handleError delegates to it, so handleError needs onCreate to have
     * run first.
     */
    private ErrorHandler mErrorHandler = null;
    private STToolbar mToolbar;
    /**
     * Returned by getCLViewID. Subclasses set it to the screen they show, as RegisterActivity does
     * for each fragment.
     */
    protected CLConstants.CLView mViewToTrack;

    /**
     * True from onCreate and from onPostResume until onSaveInstanceState or onStop. Dialog display
     * is gated on it because the fragment manager rejects such transactions after state is saved.
     */
    private boolean isActive = false;
    /**
     * True only between onResume and onPause, which is narrower than isActive.
     */
    private boolean mIsResumed;

    /**
     * These values select the up icon and colour in setToolbarType. TOOLBAR_TYPE_CREATE_PASSWORD
     * and unknown values get only the common setup.
     */
    protected static final int TOOLBAR_TYPE_ONBOARDING = 1;
    protected static final int TOOLBAR_TYPE_NORMAL = 2;
    protected static final int TOOLBAR_TYPE_CREATE_PASSWORD = 3;

    protected static final String ERROR_ALERT_TAG = "ActivityErrorAlert";

    /**
     * Builds a one-button alert from resource ids in the intent extras, where a missing id reads
     * as 0. showPopUp drops the alert when the activity is not active.
     */
    public class ShowDialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int dialogPositiveButton = intent.getIntExtra("dialogPositiveButton",0);
                int dialogTitle = intent.getIntExtra("dialogTitle",0);
                int dialogText = intent.getIntExtra("dialogText",0);
                String tag = intent.getStringExtra("dialogTag");

                STAlertDialog popup = new STAlertDialog.Builder(STBaseFragmentActivity.this)
                        .addPositiveButton(dialogPositiveButton)
                        .addTitle(dialogTitle)
                        .addText(dialogText)
                        .create();
                showPopUp(popup, tag);
            }
        }
    }
    /**
     * Created in onCreate, registered at the end of onResume and unregistered in onPause, so
     * broadcast dialogs appear only while resumed.
     */
    private ShowDialogBroadcastReceiver mShowDialogReceiver;
    private IntentFilter mShowDialogIntentFilter;

    public STBus getFragmentBus() {
        return mFragmentBus;
    }

    public STDataManager getDb() {
        return STAppControl.getInstance().getDatabase();
    }

    /**
     * A null database from STAppControl counts as unavailable, and onResume treats that as a
     * reason to ask for the PIN.
     */
    protected boolean checkDbAvailable() {
        return STAppControl.getInstance().getDatabase() != null;
    }

    /**
     * Reads the string resource named build_type from this package, and only the value prod counts
     * as production. Null resources are treated as production.
     */
    public boolean isProductionBuild() {
        Resources resources = getResources();
        if (resources != null) {
            String buildType = resources.getString(resources.getIdentifier("build_type", "string", getPackageName()));
            // production builds
            return buildType.equals("prod");
        }
        return true;
    }

    /**
     * For example, a prod build with an authenticated current user gives true, while a non-prod
     * build or no current user gives false.
     */
    public boolean shouldHideScreenshot() {
        // only in production build
        STUser currentUser = STUser.getCurrentUser();

        // only hide the screen shot when is a prod user is logged in
        return isProductionBuild() && currentUser!=null && currentUser.authenticated();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prevent screen shot in the recent app list
        if (shouldHideScreenshot()) {
            // FLAG_SECURE blocks screenshots and the recent-apps thumbnail. It is decided only
            // once here, so a user who logs in later does not get it on this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        isActive = true;
        if(savedInstanceState != null) {
            // Restores the key that onBackupKey put into the bundle before recreation.
            onRestoreKey(savedInstanceState);
        }
        // This activity serves as both the context and the callbacks for the default handler.
        mErrorHandler = new DefaultErrorHandler(this,this);
        mShowDialogReceiver = new ShowDialogBroadcastReceiver();
        mShowDialogIntentFilter = new IntentFilter("showDialogBroadcast");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mShowDialogReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Cleared here, before onStop, so that alerts requested after state is saved are skipped.
        isActive = false;
        onBackupKey(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    protected void onRestoreKey(Bundle savedInstanceState) {
        STAppControl.getInstance().getSecurityManager().restoreKeyFromInstanceState(savedInstanceState);
    }

    protected void onBackupKey(Bundle outState) {
        STAppControl.getInstance().getSecurityManager().backupKeyToInstanceState(outState);
    }

    @Override
    protected void onResume() {
        STAppControl.getInstance().getConfigManager().fetchInternalToggles();
        mIsResumed = true;
        //start timer whenever activity is moved into foreground and reset the timer
        STAppControl.getInstance().getTimer().cancel();
        STAppControl.getInstance().getTimer().start();

        // Captured before super.onResume runs.
        final long timeSpentInBackground = STAppControl.getInstance().timeSpentInBackground();

        super.onResume();

        // if not shutting down, no reset is pending and a pin is set, check whether the pin has expired
        if(!STAppControl.getInstance().isShuttingDown() && !STAppControl.getInstance().isResetPending() && STAppControl.getInstance().getSecurityManager().isPinSet()) {

            // calculate the pinExpired Time from the preference
            long expireTime = STAppControl.getInstance().getPreferenceManager().getPinExpiredTime();

            //show ODL pin if the time is greater than the expire time or if the timer has finished or if the DB is closed
            if (timeSpentInBackground > expireTime || STAppControl.getInstance().getSecurityManager().isExpired() || !checkDbAvailable()) {
                // Repeats the availability check only to log this cause.
                if(!checkDbAvailable()) {
                    EPOCLogger.d("BaseFragmentActivity, onResume, db not available ");
                }

                // clear out the security manager cached hash
                // the pin is expired, show the pin screen
                STAppControl.getInstance().getSecurityManager().cachePinHash(null);
                // The cached hash is cleared before showing the PIN screen. For example, with an
                // expiry of 300 and 400 spent in the background (same units), the first test alone
                // triggers this, even if the timer has not finished.
                onPinExpired();
            } 
        }

        // Registered last, after the PIN check.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mShowDialogReceiver,mShowDialogIntentFilter);
    }

    public boolean resumed() {
        return mIsResumed;
    }


    /**
     * Every touch anywhere in the window restarts the idle timer before normal dispatch, so expiry
     * measures time without interaction.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // whenever a user touch event occurs, reset the timer
        final CountDownTimer timer = STAppControl.getInstance().getTimer();
        timer.cancel();
        timer.start();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * CLEAR_TOP closes the activities above an existing PinActivity in the task. xtraIsPopup is
     * passed as true.
     */
    protected void onPinExpired() {
        Intent i = new Intent(this, PinActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("xtraIsPopup", true);
        startActivity(i);
    }

    /**
     * Only checks whether the fragment manager holds a fragment with this tag, logging each
     * outcome under SYNC.
     */
    protected boolean fragmentShowingWithTag(String tag) {
        boolean showing = false;
        EPOCLogger.d("SYNC"," Looking for fragment " + tag);
       if (getSupportFragmentManager().findFragmentByTag(tag)!=null) {
           EPOCLogger.d("SYNC","fragment found " + tag);
            showing = true;
        }else {
            EPOCLogger.d("SYNC","fragment not found." + tag );
        }

        return showing;
    }

    public boolean onApplicationException(EPOCException epe) {
        return onApplicationException(epe,null);
    }

    /**
     * Returns true in every case, whatever exception or commands are passed.
     */
    public boolean onApplicationException(EPOCException epe, String commands) {

        // if this is not a networking exception
        if(epe != null && !EPOCException.isNetworkException(epe)) {
             if(!EPOCException.isOutOfSpaceException(epe) && !DBErrorHandler.isDBCorruptionException(epe)) {

               if (!(epe.getRealException() instanceof SQLException)) {
                   if(!(epe instanceof EPOCJSONException)) {

                   }
               }
             }
         }

        return true;
    }

    public boolean isActive() {
        return this.isActive;
    }

    @Override
    public void onPreHandleError(int operation, Object data) {

    }

    /**
     * Delegates to the DefaultErrorHandler built in onCreate.
     */
    @Override public boolean handleError(STError error, Object data) {
        return mErrorHandler.handleError(error, data);
    }

    @Override
    public void onPostHandleError(int operation, Object data) {

    }

    /**
     * All three alert helpers do nothing when the activity is not active, so an error raised after
     * onStop is dropped rather than shown later.
     */
    public void showNetworkError() {
        if (isActive()) {
            new STAlertDialog.Builder(this).
                    addPositiveButton(R.string.ok).
                    addText(getResources().getString(R.string.ln_server_error)).
                    addTitle(getResources().getString(R.string.ln_server_error_title)).
                    create().
                    show(getSupportFragmentManager(), ERROR_ALERT_TAG);
        }
    }

    public void showErrorAlert(String text, String title) {
        if (isActive()) {
            new STAlertDialog.Builder(this).
                    addPositiveButton(R.string.ok).
                    addText(text).
                    addTitle(title).
                    create().
                    show(getSupportFragmentManager(), ERROR_ALERT_TAG);
        }
    }

    public void showDBError(final EPOCException epoce) {
        if(isActive()) {
            STAlertDialog popup = new STAlertDialog.Builder(this).
                    addPositiveButton(R.string.retry).
                    addText(getResources().getString(R.string.db_corruption_error, "the current screen")).
                    create();
            popup.setPositiveButtonListener(new View.OnClickListener(){
                @Override
                public void onClick (View v){
                    // Reports tag retry, action 80 and the original exception to onAlertButton.
                    // Subclasses override that method, and the base version ignores it.
                    onAlertButton("retry", 80,epoce);
                }
            });
            popup.show(getSupportFragmentManager(),ERROR_ALERT_TAG);
        }
    }


    @Override
    public void onAlertButton(String tag, int action, Object data) {
        // child activities should override this function to handle the button actions on the alert dialog
    }

    @Override
    public ErrorHandlerCallbacks getCallbacks() {
        return this;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    protected void callExceptionHandlerOnUiThread(final EPOCException e) {
        // Posting to the main looper runs the app-wide handler on the UI thread, whichever thread
        // raised the error. A null exception is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(e!=null){
                    STAppControl.getInstance().AppExceptionHandler(e);
                }
            }
        });
    }

    public STAppControl appControl() {
        return STAppControl.getInstance();
    }

    protected void setupActionBar(int toolbarType)
    {
        // Inflate custom layout & set Toolbar actionbar
        initializeToolbar();
        // initializeToolbar must run first, because setToolbarType uses the toolbar and support
        // action bar it installs.
        setToolbarType(toolbarType);
    }

    protected void initializeToolbar() {
        // mToolbar stays null, and no support action bar is set, when the layout has no view with
        // id toolbar.
        mToolbar = (STToolbar) findViewById(R.id.toolbar);
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    public STToolbar getToolbar() {
        return mToolbar;
    }

    private void setToolbarType(int CustomToolbarType)
    {
        // Every type gets the up arrow and an empty title. The switch changes only the icon and
        // the background colour.
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
        setTitle("");
        switch(CustomToolbarType) {
            case TOOLBAR_TYPE_ONBOARDING :
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_back);
                getToolbar().setBackgroundColor(getResources().getColor(R.color.highlighted));
                break;
            case TOOLBAR_TYPE_NORMAL :
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_up);
                getToolbar().setBackgroundColor(getResources().getColor(R.color.toolbar_backgroud));
                break;
            case TOOLBAR_TYPE_CREATE_PASSWORD :
                break;
            default:
                break;
        }
    }

    protected void showPopUp(DialogFragment popup, String tag) {
        if(isActive()) {
            // Skipped when not active, so a popup requested after state is saved is not shown.
            popup.show(getSupportFragmentManager(), tag);
        }
    }

    /** Override in child class to report current screen to CL */
    public CLConstants.CLView getCLViewID() {
       // Returning null reports no screen.
       return null;
    }

    @Override
    public void onPermissionGranted(int requestCode) {

    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }
}
