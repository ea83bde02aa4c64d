/*
 * Shows a single photo full screen, loaded from an encrypted file with the photo cache's drawable
 * for the same id, and a done button that closes the screen. A Timer checks the last touch time
 * every 200 ms off the UI thread and posts fade animations back to the UI thread, so the button is
 * shown after user interaction and fades out after a second without it. onDestroy stops the timer
 * and cleans up the photo view.
 */
package com.melsanex.stm.ui;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.custom.STPhotoViewer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoViewerActivity extends STBaseFragmentActivity {

	Drawable mCachedDrawable;
	String mPhotoId;
	STPhotoViewer mPhoto = null;
	/**
	 * Reference to this activity used from the timer thread to reach runOnUiThread and
	 * findViewById.
	 */
	PhotoViewerActivity _Activity;

	/**
	 * Inactivity period in milliseconds before the done button fades out.
	 */
	private int TIME_TO_HIDE_DONE = 1000;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this._Activity = this;
		setContentView(R.layout.act_photo_viewer);
		mPhoto = (STPhotoViewer) findViewById(R.id.photo);
		
		findViewById(R.id.picture_done_button ).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				finish();
				return;
			}
		});
		
		// Keeps the done button drawn above the photo view.
		findViewById(R.id.picture_done_button ).bringToFront();

		mPhotoId = getIntent().getStringExtra("id");

		// A throwaway ImageView that is never shown; it only gives the photo cache a target so the
		// cached drawable for this id can be read back.
		ImageView view = new ImageView(this);
		STAppControl.getInstance().getPhotoCache().load(view, mPhotoId);
		mCachedDrawable = view.getDrawable();

		final String photoFile = getIntent().getStringExtra("photofile");
		mPhoto.loadEncryptedImage(photoFile, view.getDrawable());
		

		// periodically fades the done button in after a touch and out after inactivity
		TimerTask periodicTask = new TimerTask() {
			@Override
			public void run() {
			
				try {
							// The button stays visible while the last touch is under 1000 ms old;
							// for example, a touch 800 ms ago keeps it visible, while 1000 ms or
							// more fades it out on the next 200 ms tick.
							if(lastTouched != null)
							if(  (new Date()).getTime() - lastTouched.getTime()  < TIME_TO_HIDE_DONE){
								
								
								// isDoneHidden makes each fade run once per change rather than on
								// every tick.
								if( isDoneHidden ){
									_Activity.runOnUiThread(new Runnable() {
										public void run() {
											ObjectAnimator oa = ObjectAnimator.ofFloat(_Activity.findViewById(R.id.picture_done_button ), "alpha", 0f, 1f);
									        oa.setDuration(200);
									        oa.start();
										}
									});
									
								}
								
								isDoneHidden = false;
								
								
							}
							
							else {
								
								if( !isDoneHidden ){
									_Activity.runOnUiThread(new Runnable() {
										public void run() {
											ObjectAnimator oa = ObjectAnimator.ofFloat(_Activity.findViewById(R.id.picture_done_button ), "alpha", 1f, 0f);
									        oa.setDuration(200);
									        oa.start();
										}
									});
									
								}
								isDoneHidden = true;
								
							}
				
				}
				catch(Exception e){
					EPOCLogger.e("PhotoViewerAvtivity", "wonder if exception is a risk if the view 'this_instance' is destroyed while the preview animation is playing.",e);
				}
			}
		};

		try {
			doneButtonTimer = new Timer();
			// Starting the clock at creation keeps the button visible for the first second, then
			// it fades out.
			lastTouched = new Date(); 
			// First run after 1 ms, then every 200 ms on the Timer's own thread.
			doneButtonTimer.schedule(periodicTask, 1, 200);
		} catch (Exception e) {
			EPOCLogger.e("PhotoViewerAvtivity", "Error while opening and closing stuff quickly with not enough memory to launch new thread ", e);
		}

	}
	
	Timer doneButtonTimer = null;
	Date lastTouched = null;
	boolean isDoneHidden = false;
	
	
	@Override
	public void onUserInteraction() {
		// Any touch, key or trackball event resets the inactivity clock read by the timer task.
		lastTouched = new Date(); 
		EPOCLogger.e("touched!");
		
		super.onUserInteraction();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Cancelling the timer stops the task from posting more animations after the activity is
		// destroyed.
		if(doneButtonTimer != null){
			doneButtonTimer.cancel();
			doneButtonTimer.purge();
		}
		
		if( mPhoto != null )
			mPhoto.cleanup();
	}
}
