/*
 * Runs the splash screen while the directory starts: it records the start time, spins a progress
 * image, reads the launch intent and, for the ESSENTIALS host, updates a launch counter in
 * preferences before sending a light-weight profile request built from the bridge's user and
 * token. The reply reaches invocationDidFinish, which shows an authentication dialog, falls back
 * to the no-network screen, or saves the profile and calls startPD. startPD opens the search
 * activity for the host app, but only after the splash has been visible for at least the minimum
 * time measured from mStartTime.
 */
package com.melsanex.directory.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.data.BusinessRule;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryDialogs;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.PDLaunchIntent;
import com.melsanex.directory.integration.PDLaunchTarget;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryLightWeightProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Set;

/** Activity shown to the user while the application is starting. 
 *  It handles token resolution and launching the application
 *  on resolution of the token. 
 */
public class PDLaunchActivity extends PDBaseActivity implements WebServiceInvocationListener {
	/**
	 * Minimum splash time in milliseconds, compared with the uptime elapsed since createActivity.
	 */
	private static final int SPLASH_SCREEN_MIN_DISPLAY_TIME = 500;
	
	/**
	 * Built with this activity, which is the class's WebServiceInvocationListener.
	 */
	private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);

	private PDLaunchIntent mPDLaunchIntent;
	private PDLaunchTarget mLaunchTarget;
	
	private SharedPreferences mSp;
	
	protected String mEmsg;
	protected String mEtitle;
	
	/**
	 * Uptime at creation; startPD subtracts it to see how long the splash has already been shown.
	 */
	private long mStartTime;

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		
		// Taken before the network request so the delay in startPD counts the whole wait for the
		// profile.
		mStartTime = SystemClock.uptimeMillis();
		setContentView(R.layout.directory_splash);
		
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        final ImageView progress = (ImageView) findViewById(R.id.progress);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise);
		System.out.println("Animation Will Start");
		// The animation starts only when both the view and the loaded animation exist.
		if (progress != null && rotation != null) {
			progress.startAnimation(rotation);
		}
		
		// mLaunchTarget must be set here, before updateDirectoryLaunchCount reads it.
		mPDLaunchIntent = new PDLaunchIntent(getIntent());
		mLaunchTarget = mPDLaunchIntent.getLaunchTarget();
		
		// Mode 0 is Context.MODE_PRIVATE; mSp must be assigned before the launch counter and the
		// profile handler use it.
		mSp = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", 0);
		if (PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS)
			updateDirectoryLaunchCount();
		
		String token = PDBridge.getInstance().getToken();
		String email = PDBridge.getInstance().getEmailAddress();
		// Only starts the request; the rest of the launch goes on in invocationDidFinish.
		handleTokenResolution(token, email);
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		EPOCLogger.d("onCreateDialog dialog id = " + id);
		Dialog d = null;
		switch(id) {
			case DirectoryDialogs.DIALOG_ERRORS:
				d = new AlertDialog.Builder(this).create();
				EPOCLogger.d("dialog = " + d);
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		EPOCLogger.d("dialog = " + d);
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		EPOCLogger.d("onPrepareDialog dialog id = " + id);
		switch(id) {
			case DirectoryDialogs.DIALOG_ERRORS:
				AlertDialog ad = (AlertDialog) dialog;
				EPOCLogger.d("etitle = " + mEtitle);
				EPOCLogger.d("emsg = " + mEmsg);
				ad.setTitle("Some title");
				ad.setMessage("Some errors");				
				break;
		}
	}	
	
	@Override
	public void invocationDidFinish(Response response, NetError error) {
		// Replies that arrive after the activity began finishing are ignored.
		if (!this.isFinishing()) {
			mEmsg = DirectoryUtils.extractErrorMsg(response, error);
			mEtitle = "blah";
	
			// error is read before response and without a null check, so a NetError must be passed
			// even on success.
			if (error.errorOccurred()) {
				// An authentication failure shows its dialog and leaves the spinner running; every
				// other error goes to handleTimeoutError.
				if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
					FragmentManager fm = getSupportFragmentManager();
		    		AuthenticationFailedDialog ad = new AuthenticationFailedDialog();
		    		ad.show(fm, "auth_failed_dialog");
				} else {
					handleTimeoutError(response, error);
				}
			} else {	
				// Only the light-weight profile reply is acted on; other response ids fall through
				// silently.
				switch (response.getId()) {
					case DirectoryResponseType.RESPONSE_GET_LIGHT_WEIGHT_PROFILE:
						handleLightWeightProfile((DirectoryResponse) response);
						break;
				}
			}
		}
	}
	
	/**
	 * Reached for any error except authentication failure, not only timeouts.
	 */
	private void handleTimeoutError(Response response, NetError error) {
		EPOCLogger.e("ERROR: " + error);

		hideLoadingIndicator();

		launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);		
	}
	
	/**
	 * Makes network request to resolve token
	 * 
	 * @param token
	 * @param email
	 */
	private void handleTokenResolution(String token, String email){

		// Logs only whether a token exists, never its value.
		EPOCLogger.d("TOKEN = " + (token != null ? "***" : null));
		
		String username = PDBridge.getInstance().getUsername();
		
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("user", username);
		params.put("token", token);
		params.put("platform", "15");
		params.put("platformCode", "ATEXT_ANDROID");

		Set<String> keys = params.keySet();
           for (String key : keys) {
        	   // the token value is kept out of the log
        	   EPOCLogger.d(key + "=" + ("token".equals(key) ? "***" : params.get(key)));
           }	
           
           // When offline no request is sent; the spinner is hidden and the no-network screen
           // shown at once.
           if(DirectoryConstants.NetworkInfo.isConnected()) {
        	   mWs.getLightWeightProfile(params, false);
           } else {
        	   hideLoadingIndicator();
        	   launchNoNetworkFragment();
           }
	}

	private void handleLightWeightProfile(DirectoryResponse response) {
		DirectoryLightWeightProfile profile = new DirectoryLightWeightProfile(response.getResponseObj());
				
		EPOCLogger.d(profile.toString());
		
		// Saves the profile before the DAO is forced and the next activity opens.
		DirectoryUtils.saveLightWeightPreferences(profile);
	
		mSp.getBoolean("is_md_do", false);
		
		DirectorySetup.getInstance().getDirectoryDAOForce();
		
		// Connectivity is checked again, since it may have dropped while the request ran.
		if(!DirectoryConstants.NetworkInfo.isConnected()) {
			hideLoadingIndicator();
			launchNoNetworkFragment();
		} else {
			startPD();
		}
	}
	
	/**
	 * Increments the Directory Tile Tap Counter
	 */
	private void updateDirectoryLaunchCount() {
		// Only launches aimed at the directory are counted.
		if( mLaunchTarget == PDLaunchTarget.DIRECTORY ) {
			boolean isFirstLaunch = mSp.getBoolean("is_first_launch", true);	
			boolean isMdDo = mSp.getBoolean("is_md_do", false);
			boolean hasProfile = mSp.getBoolean("has_profile", false);
			boolean isAlreadyPrompted = mSp.getBoolean("already_prompted", false);
            
            // Counting happens only when all four flags match; otherwise the stored count is left
            // as it is.
            if(	!isFirstLaunch && isMdDo && !hasProfile && isAlreadyPrompted) {
        		SharedPreferences.Editor editor = mSp.edit();
        		int count = mSp.getInt("directory_launched_count", 0);
        		count++;
        		// Threshold defaults to 5. With a stored count of 4, count becomes 5, so
        		// already_prompted is reset to false and the count to 0; later launches then fail
        		// the check above until already_prompted is true again.
        		int prompt_count = mSp.getInt(BusinessRule.DirectoryTileTapCount.toString(), 5);
                if( count >= prompt_count ) {
                	editor.putBoolean("already_prompted", false);
                	count = 0;
                }
                editor.putInt("directory_launched_count", count);
                // commit writes synchronously, so the new count is stored before the launch goes
                // on.
                editor.commit();
            }
		}
	}
	
	private void startPD() {
		long duration = SystemClock.uptimeMillis() - mStartTime;
        final Class<?> searchActivity;
        
        // The STM host gets SmartSearchSingleFieldActivity; every other host gets
        // DirectoryPagerActivity.
        if (PDBridge.getInstance().getHostApp() == HostApp.STM)
        	searchActivity = SmartSearchSingleFieldActivity.class;
        else
        	searchActivity = DirectoryPagerActivity.class;
        
		// A short wait is padded out: if the profile arrived 180 ms after creation, the launch is
		// posted with a 320 ms delay.
		if (duration < SPLASH_SCREEN_MIN_DISPLAY_TIME) {
			new Handler().postDelayed(new Runnable() {
                /*
                 * Launches the search activity once the splash screen has been shown long enough
                 */
                @Override
                public void run() {
                	// Skips the launch if the activity began finishing during the delay.
                	if (isFinishing())
                		return;
                	// The new intent carries over the original launch intent's data with the
                	// search activity as target.
                	PDLaunchIntent launchIntent = new PDLaunchIntent(mPDLaunchIntent, searchActivity);
                	startActivity(launchIntent);
                    finish();
                }
            }, SPLASH_SCREEN_MIN_DISPLAY_TIME - duration);
		} else {
   	    	PDLaunchIntent launchIntent = new PDLaunchIntent(mPDLaunchIntent, searchActivity);
   	    	startActivity(launchIntent);
			finish();
		}
	}
	
	/**
	 * Removes both the spinner and its title so the no-network screen is not covered.
	 */
	private void hideLoadingIndicator() {
		((ImageView) findViewById(R.id.progress)).setVisibility(View.GONE);
		findViewById(R.id.activity_indicator_title).setVisibility(View.GONE);
	}
}
