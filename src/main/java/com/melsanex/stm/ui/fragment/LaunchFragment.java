/*
 * Runs the intro screen: a seven-page ViewPager with a row of page dots and login and sign-up
 * buttons. Both buttons check connectivity, post an STBusNotify carrying their constant on the
 * fragment bus, and disable themselves. Login also needs a stored device id. Without one it shows
 * a progress dialog and waits for the local broadcast "devideIdResponse", whose receiver continues
 * the login if that dialog is still up. The buttons are enabled again in onResume, or when an
 * STBusGetDeviceId event reports "DeviceIdFail". Selecting a page redraws the dots and recolours
 * the buttons.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusGetDeviceId;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.IntroPagerAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;

public class LaunchFragment extends STBaseFragment {
    /**
     * REGISTER_PRESSED and LOGIN_PRESSED are posted as STBusNotify payloads when sign-up or login
     * goes ahead.
     */
    public static final String REGISTER_PRESSED = "LaunchFragment.RegisterPressed";
    public static final String LOGIN_PRESSED = "LaunchFragment.LoginPressed";
    public static final String EPOC_LOGIN_PRESSED = "LaunchFragment.EpocLoginPressed";
    
    private static final String ERROR_ALERT_TAG = "LaunchFragment.NetworkError";

    private STBaseFragmentActivity mActivity;
    private View viewMain = null;
    private ViewPager mPager;
    private IntroPagerAdapter mPagerAdapter;
    /**
     * Number of dot views added to the progress layout; updatePageProgress loops over exactly this
     * many children.
     */
    private int mProgressSteps;
    GetDeviceIdBroadcastReceiver mDeviceIdBroadcastReceiver;

    /**
     * True only while the page at index 6 is selected and the fragment is active; it overrides the
     * purple and white colours.
     */
    private boolean mTurnedGreen = false;
    
    @Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
    	mActivity = (STBaseFragmentActivity) activity; 
        // The dialog is created on attach so the click handler and broadcast receiver can both use
        // it.
        dialog = new ProgressDialog(mActivity);
        registerBroadcast();
    }
    
    private void registerBroadcast()
    {
    	mDeviceIdBroadcastReceiver = new GetDeviceIdBroadcastReceiver();
    	// Only broadcasts with exactly this action string reach the receiver; it is unregistered
    	// in onDetach.
    	IntentFilter intentFilter = new IntentFilter("devideIdResponse");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mDeviceIdBroadcastReceiver, intentFilter);
    }
    
    public class GetDeviceIdBroadcastReceiver extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) { 
    		// A response only counts while the waiting dialog is shown, that is, after a login tap
    		// without a device id. Later or unrequested broadcasts are ignored.
    		if(dialog.isShowing()){
    			dialog.dismiss();
    			handleLoginTap();
    		}
        }
	 }
    
    @Override
    public void onDetach(){
    	super.onDetach();
    	LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mDeviceIdBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    
        viewMain = inflater.inflate(R.layout.frag_intro, container, false);

       // The bus receiver is registered only if a fragment bus is available at this point.
       RegisterReceiver();
        
        setupPager();
        // Seven dots match the last page index 6 in IntroPageChangeListener. They must exist
        // before updatePageProgress reads them.
        setupPageProgress(7);
        updatePageProgress(0);
        setupButtons();
        return viewMain;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Buttons disabled by a tap are re-enabled when the user returns to this screen.
    	enableViews();
    }
    
    public void disableViews()
    {
    	viewMain.findViewById(R.id.login).setEnabled(false);
        viewMain.findViewById(R.id.signup).setEnabled(false);
    }
    
    public void enableViews()
    {
    	viewMain.findViewById(R.id.login).setEnabled(true);
        viewMain.findViewById(R.id.signup).setEnabled(true);
    }

    private void setupPager() {
        mPager = (ViewPager) viewMain.findViewById(R.id.intro_pager);
        mPagerAdapter = new IntroPagerAdapter(activity().getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new IntroPageChangeListener());
    }

    /**
     * Both buttons are disabled after notifying, which blocks repeat taps until onResume or a
     * device-id failure.
     */
    private void handleLoginTap()    	
    {
    	/* Track login button click */
        trackSelectedControl(CLConstants.CLControl.LoginButton);

        if(getFragmentBus() != null){
            getFragmentBus().send(new STBusNotify(LOGIN_PRESSED));
        }

        disableViews();
    }
    private ProgressDialog dialog;
    private void setupButtons() {

        viewMain.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (EPOCBaseNetwork.isConnected()) {
                	
                	// Without a stored device id, login waits on the progress dialog until the
                	// device-id broadcast arrives.
                	if(STAppControl.getInstance().getPreferenceManager().getDeviceId() != null) {
	                	handleLoginTap();
                	}
                	else{
                		dialog.setMessage("Getting device Id, please wait...");
                		dialog.show();
                	}
                } else {
                    showConnectionError();
                }
            }
        });

        viewMain.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sign-up also requires the tracker's manager to exist; if it is null the
                // connection error dialog is shown, even when online.
                if (EPOCBaseNetwork.isConnected() && STAppControl.getInstance().getSTCLTracker().getSTClTrackManager() != null ) {
                    /* Track register button click */
                    trackSelectedControl(CLConstants.CLControl.CreateAccount);

                    if(getFragmentBus() != null) {
                        getFragmentBus().send(new STBusNotify(REGISTER_PRESSED));
                    }

                    disableViews();
                } else {
                    showConnectionError();
                }
            }
        });
    }

    public void RegisterReceiver()
    {
    	if(getFragmentBus() != null) {
	    	getFragmentBus().register(new STBusGetDeviceId(), new STBusReceiver(){
	            @Override
	            public Object onReceive(Object event) {
	
	            	// Only the "DeviceIdFail" response re-enables the buttons; other responses
	            	// leave them as they are.
	            	if((event instanceof STBusGetDeviceId) && ((STBusGetDeviceId)event).getResponse().equalsIgnoreCase("DeviceIdFail"))
	            	{
	            		enableViews();
	            	}
	            	
	                return null;
	            }
	        });
    	}
    }
    
    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMIntroPageView;
    }
    
    /**
     * Adds one dot per step, all drawn active until updatePageProgress runs.
     */
    private void setupPageProgress(int steps){
    	mProgressSteps = steps;
    	
    	LinearLayout progressLayout = (LinearLayout)viewMain.findViewById(R.id.progress);

        for (int i = 0; i < mProgressSteps ; i++) {
            ImageView image = new ImageView(activity());
            image.setImageResource(R.drawable.ic_page_dot_active);
            progressLayout.addView(image);
        }
    }

    /**
     * Only the dot at the selected index is drawn active, and every other dot inactive; for
     * position 2 only the third dot is lit. Padding and a transparent background are applied on
     * each pass of the loop.
     */
    private void updatePageProgress(int position){

    	LinearLayout progressLayout = (LinearLayout)viewMain.findViewById(R.id.progress);

        // highlight the dot of the current page
        for (int i = 0; i < mProgressSteps; i++) {
            ImageView image = (ImageView) progressLayout.getChildAt(i);
            if( i > position ){
                image.setImageResource(R.drawable.ic_page_dot_inactive);
            }
            else if ( i == position ) {
            	image.setImageResource(R.drawable.ic_page_dot_active);
            }            
            else {
            	image.setImageResource(R.drawable.ic_page_dot_inactive);
        	}

            progressLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            int p = (int)activity().getResources().getDimension(R.dimen.page_dots_padding);
            image.setPadding(p, 0, p, 0);
        }//end for

        // force layout refresh
        progressLayout.invalidate();
    }
    
    /**
     * Colour priority is green when mTurnedGreen is set, then purple when the adapter marks the
     * page purple, otherwise white.
     */
    protected void updateButtonsColor (int position)
    {
    	if(mTurnedGreen){
    		/* green */
        	//TextView login button
            TextView loginTv = (TextView)viewMain.findViewById(R.id.login);
            loginTv.setBackgroundColor(getResources().getColor(R.color.action));
            loginTv.setTextColor(getResources().getColor(R.color.purple_button_colors));

            //TextView signup button
            TextView signupTv = (TextView)viewMain.findViewById(R.id.signup);
            signupTv.setBackgroundColor(getResources().getColor(R.color.action));
            signupTv.setTextColor(getResources().getColor(R.color.purple_button_colors));
    	}
    	else if(mPagerAdapter.isPurple(position)){
    		/* purple */
    		//TextView login button
            TextView loginTv = (TextView)viewMain.findViewById(R.id.login);
            loginTv.setBackgroundColor(getResources().getColor(R.color.purple));
            loginTv.setTextColor(getResources().getColor(R.color.purple_button_colors));

            //TextView signup button
            TextView signupTv = (TextView)viewMain.findViewById(R.id.signup);
            signupTv.setBackgroundColor(getResources().getColor(R.color.purple));
            signupTv.setTextColor(getResources().getColor(R.color.purple_button_colors));
    	}
    	else {
    		/* white */
    		//TextView login button
            TextView loginTv = (TextView)viewMain.findViewById(R.id.login);
            loginTv.setBackgroundColor(getResources().getColor(R.color.white));
            loginTv.setTextColor(getResources().getColor(R.color.button_colors));

            //TextView signup button
            TextView signupTv = (TextView)viewMain.findViewById(R.id.signup);
            signupTv.setBackgroundColor(getResources().getColor(R.color.white));
            signupTv.setTextColor(getResources().getColor(R.color.button_colors));
    	}
    }
    
    public class IntroPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			// The flag is reset on every selection, so leaving page 6 returns the buttons to
			// purple or white.
			mTurnedGreen = false;
			if( position == 6 && isActive()){
				mTurnedGreen = true;
			}
			updatePageProgress(position);
			updateButtonsColor(position);
		}
	}
    /**
     * Shows an OK alert for missing connectivity; the OK listener only fetches the tracker.
     */
    protected void showConnectionError() {
        STAlertDialog dialog = new STAlertDialog.Builder(mActivity)
                .addPositiveButton(R.string.ok)
                .addText(R.string.connection_error).create();

        dialog.setPositiveButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                STAppControl.getInstance().getSTCLTracker();
                
            }
        });

        dialog.show(mActivity.getSupportFragmentManager(), ERROR_ALERT_TAG);
    }
}
