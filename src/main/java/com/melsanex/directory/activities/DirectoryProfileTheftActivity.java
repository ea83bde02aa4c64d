/*
 * Shows a support screen with tappable phone and email entries and a Retry button in the action
 * bar that returns RESULT_OK to the caller and finishes. On devices without telephony the phone
 * entry is greyed and gets no click handler. The email entry opens a chooser of apps that can send
 * plain text.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.LayoutParams;

import com.melsanex.directory.R;

/**
 * This activity shows retry page for Profile theft.
 */

public class DirectoryProfileTheftActivity extends PDBaseActivity {

	private Button mRetryButton;
	
	private TextView mPhoneText;
	private TextView mEmailText;

	@Override
	protected void createActivity(Bundle savedInstanceState) {

		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_profile_theft);

		mPhoneText = (TextView)findViewById(R.id.phone);
		mEmailText = (TextView)findViewById(R.id.email);
		
		// Without telephony the number stays visible but cannot start a dial.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
			mPhoneText.setTextColor(Color.parseColor("#808080"));
		}else{
			mPhoneText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePhoneClick();
				}
			});
		}
		
	    mEmailText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleEmailClick();
			}
		});	
	    
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		
		LayoutInflater inflator = LayoutInflater.from(this);
		View custom_pd = inflator.inflate(R.layout.single_item_actionbar, null);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		ab.setCustomView(custom_pd, lp);
		ab.setDisplayShowCustomEnabled(true);

		// Looked up on the activity because the custom view was attached to the action bar just
		// above.
		mRetryButton = (Button) findViewById(R.id.menu_item);
		mRetryButton.setText("Retry");
		mRetryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				v.setEnabled(false);
				// The result is set before finish so the caller receives RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
				v.setEnabled(true);

			}
		});


	}

	private void handleEmailClick(){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {"support@helpdesk.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "hiii");
		startActivity(Intent.createChooser(intent, "Send Email"));
	}
	
	private void handlePhoneClick(){
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:18005555555"));
		startActivity(intent);
	}
	
}
