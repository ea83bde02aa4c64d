/*
 * Runs the launch screen: it handles upgrades and the launching intent, waits for the security
 * manager, optionally shows an updated-terms dialog, then hands control to the init manager.
 * onCreate checks memory and upgrades, cancels the notification named in the intent, and routes a
 * deep link or the startup extras. It then either calls onLateCreate at once, if the security
 * manager is ready, or waits for it on a background task. onLateCreate goes straight to
 * handleAfterOnLate for unauthenticated users, and shows the dialog to authenticated users who
 * haven't agreed. The flags mIsShown, mIsPinServiceReady, mEulaShown and mDone decide whether
 * onResume runs onLateCreate again.
 */
package com.melsanex.stm.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionUtils;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.google.firebase.perf.metrics.Trace;

/**
 * Calls out to
 * {@link STAppControl#getInitManager()} to determine
 * which step the app has to go to next
 */
public class StartupActivity extends STBaseFragmentActivity implements PermissionManager.ResultCallback {

	 /**
	  * Set from the security manager at onCreate, or later by the background wait in
	  * connectToService.
	  */
	 private boolean mIsPinServiceReady = false;
     /**
      * Starts true so the onCreate path can run onLateCreate before the first onResume; onPause
      * clears it and onResume sets it again.
      */
     private boolean mIsShown = true;
     /**
      * Once set, onResume no longer calls onLateCreate, so a second terms dialog is not stacked on
      * the first; nothing here resets it.
      */
     private boolean mEulaShown = false;
     /**
      * Set at the end of handleAfterOnLate so later resumes don't repeat the startup steps.
      */
     private boolean mDone = false;
     /**
      * Cleared in onCreate when the activity is rebuilt from saved state; init.onAppStart then is
      * skipped.
      */
     private boolean isNewLaunch = true;

     @Override
     protected void onPinExpired() {		//Do nothing for pin expiration on StartUp screen..
     }
	 /**
	  * Polls isReady in a loop on the AsyncTask worker thread, then marks readiness on the main
	  * thread; it is only started from onCreate when the manager was not ready yet.
	  */
	 protected void connectToService() {
         new AsyncTask<Void, Void, Integer>() {
             @Override
             protected Integer doInBackground(Void... params) {
                 // wait until the security manager is ready
                 while (!STAppControl.getInstance().getSecurityManager().isReady()) {

                 }
                 return new Integer(1);
             }

             @Override
             protected void onPostExecute(Integer result) {
                 mIsPinServiceReady = true;
                 EPOCLogger.d("crypto, Login, onPostExecute " + mIsShown);

                 // If the activity was paused meanwhile, onLateCreate is left to onResume, whose
                 // check passes because mIsPinServiceReady is now true and mDone is still false.
                 if (mIsShown) {
                     onLateCreate();
                 }
             }

         }.execute();
     }
     /*
      * this is the case where the app was upgraded from an old version and we need to log the user out
      */
     private boolean checkForUpgrade() {
             // A true result means logout and finish() have already been called, and onCreate must
             // stop.
             boolean loggedOut = false;
             try {
                     PackageInfo info = getPackageManager().getPackageInfo(getPackageName() , 0);
                     int oldVersion = STAppControl.getInstance().getPreferenceManager().getCurrentVersion();
                     // A stored version of -1 with no authenticated user counts as a first
                     // install: the installed versionCode is simply stored. Worked cases: stored
                     // 480, installed 500 gives logout and true; stored 495, installed 500 stores
                     // 500, upgrades the database and sets upgrade mode; equal versions do
                     // nothing. Stored -1 with an authenticated user reaches the else branch and,
                     // since -1 < 490, logs out.
                     if (oldVersion == -1 && (STUser.getCurrentUser() == null || !STUser.getCurrentUser().authenticated())) {
                     	//Not an upgrade but first time user.
                         STAppControl.getInstance().getPreferenceManager().setCurrentVersion(info.versionCode);
                     } else if (info.versionCode != oldVersion){
                             if (oldVersion < 490) {
                                     loggedOut = true;
                                     STAppControl.getInstance().logout();
                                     finish();
                             } else {
                                     //app was upgraded so set the new version after the upgrade
                                     STAppControl.getInstance().getPreferenceManager().setCurrentVersion(info.versionCode);
                                     STAppControl.getInstance().upgradeDatabase();
                                     STAppControl.getInstance().setUpgradeMode(true);
                             }
                     }
             } catch (Exception e) {
                     // Any exception is only logged; the method then returns loggedOut as it stood
                     // when the exception was thrown.
                     EPOCLogger.e("StartupActivity", "Wrong package name", e);
             }
             return loggedOut;
     }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		STAppControl.getInstance().setStartTime("WithoutPasscode");
        PermissionManager.getInstance().setCallback(this);

		// When the memory check fails, the rest of startup is skipped.
		if(!STAppControl.getInstance().checkMemory(true))
			return;


		// The upgrade path has already called finish(), so no further startup work is done.
		if(checkForUpgrade())
			return;

		// only a cold launch of the app (when savedInstanceState == null) counts as a new launch
		isNewLaunch = !(savedInstanceState != null);

		Intent intent = getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				EPOCLogger.d("GCM", "Starting from notifications - registering startup params");
			}

			// cancel a notification if we're opening the app off of that notification
			int notificationId = intent.getIntExtra("notificationId", -1);
			// Only an intent carrying a notificationId extra cancels a notification; -1 is the
			// default when the extra is absent.
			if (notificationId != -1){
				NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationId);
				EPOCLogger.d("Cancelling notification with id " + notificationId);
			}
			// In case of deep link, intent's getData will have deep link URL.
			Uri data = intent.getData();
			// A deep-link URI takes precedence; the extras, which may be null, are passed on only
			// when there is no URI.
			if(data !=  null){
				STAppControl.getInstance().dispatchUri(data);
			} else {
				STAppControl.getInstance().setStartupAppParams(extras);
			}
		}

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
	        (new View.OnSystemUiVisibilityChangeListener() {

	        	@Override
	        	public void onSystemUiVisibilityChange(int visibility) {
	        	}
	        });


		// Only a manager that isn't ready yet starts the background wait; otherwise the next step
		// runs at once.
		mIsPinServiceReady = STAppControl.getInstance().getSecurityManager().isReady();

        if (!mIsPinServiceReady) {
            connectToService();
		} else {
            if (mIsShown) {
                onLateCreate();
            }
        }
	}


    @Override
    public void onPause() {
        super.onPause();
        mIsShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsShown = true;
        // Example: the manager was ready in onCreate and no dialog was needed, so mDone is already
        // true and the first onResume does nothing more. After a dialog was shown, mEulaShown
        // blocks a rerun as well.
        if (!mDone && mIsPinServiceReady && !mEulaShown) {
            onLateCreate();
        }

		// Runs on every resume, including the first one after onCreate.
		startTracing();
	}

	private void startTracing(){
		Log.i("******TRACE*****","AppLaunch after back To forground");
		// A launch trace is only started for an authenticated user, and an attribute is only added
		// when a trace came back.
		if(STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated()){
			Trace myTrace = STFirebasePerformanceManager.startTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch,false);
			if(myTrace != null) {
				myTrace.putAttribute(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyLaunchType.toString(), STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueBackToForeground.toString());
			}
		}
	}

	 /**
	  * On Accept, the agreement is recorded and startup continues; on Cancel, the activity only
	  * finishes, and mDone stays false.
	  */
	 private void onLateCreate() {

		 boolean authenticated = STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated();
         if(!authenticated)
		 {
		 handleAfterOnLate();
 		    return;
		 }
		 //show eula popup if not done already
        if (!STAppControl.getInstance().getFlagPreferenceManager().isNewEulaAgree(STUser.getCurrentUser().userID())) {
			STAlertDialog alertDialog = new STAlertDialog.Builder(this)
					.addPositiveButton("Accept")
					.addNegativeButton("Cancel")
					.addTitle("Update to our Terms & Conditions")
					.addSpannableText(STMUtil.setupTermsText(this))
					.create();
			alertDialog.setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					STMUtil.trackAmplitudeEvent("EULA:Agree");
					// finish() does not end this handler, so the agreement is still recorded and
					// the init manager still advances afterwards.
					finish();
					reportTosAcceptance(true);
					handleAfterOnLate();
				}
			});
			alertDialog.setNegativeButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					STMUtil.trackAmplitudeEvent("EULA:Disagree");
					finish();
				}
			});
            mEulaShown = true;
            showPopUp(alertDialog,"PolicyUpdate");
         }
		 else{
			 handleAfterOnLate();
		 }
	 }

	/**
	 * Both user flags get "1" or "0", but the agreement record for the user ID is written
	 * whichever value is passed.
	 */
	private void reportTosAcceptance(boolean accepted) {
		STUser user = STUser.getCurrentUser();
        if (user != null && user.authenticated()) {
     		String accptVal = accepted ? "1":"0";
			//update eula acceptance
			user.seteulaAccept(accptVal);
			//update disclaimer as well
			user.setdisclaimerAccept(accptVal);
			//Save it to shared pref and dont show again for same user for app launch.
			STAppControl.getInstance().getPreferenceManager().setNewEulaAgree(user.userID());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void handleAfterOnLate(){
		STInitManager init = STAppControl.getInstance().getInitManager();
		// onAppStart runs only on a cold launch; goNextStep runs on every call.
		if (isNewLaunch) {
			//Common for both authenticated and unauthenticated user.
			init.onAppStart();
		}

		/* time to go onwards */
		init.goNextStep(null);

        // Permission callbacks call this method too, so it can run more than once.
        mDone = true;
    }

    /**
     * Results come from PermissionManager, whose callback onCreate set to this activity; a grant
     * and a denial both advance startup the same way.
     */
    @Override
    public void onPermissionGranted(int request) {
        handleAfterOnLate();
    }

    @Override
    public void onPermissionDenied(int request) {
        handleAfterOnLate();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, request, permissions, grantResults);
    }
}
