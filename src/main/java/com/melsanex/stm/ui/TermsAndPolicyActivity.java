/*
 * Shows one legal page in a WebView, chosen by the int extra TOC_EXTRA; a missing extra gives 0,
 * the terms of use. onCreate builds a toolbar whose close button finishes the activity, loads the
 * page URL and then sets the title. Each page type maps to an STMUtil.getUrl index and a title,
 * and three of the types also report a tracker event. A URL containing ".pdf" is shown through the
 * Google Docs viewer.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseFragmentActivity;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.custom.STToolbar;
import com.melsanex.stm.util.STMUtil;

public class TermsAndPolicyActivity extends EPOCBaseFragmentActivity {


	/** tells which page to show in the webview
	 */
	public static final String TOC_EXTRA = "tocExtraKey";
	/** TOU page
	 */
	public static final int SCREEN_TOU = 0;
	/** Privacy Policy page
	 */
	public static final int SCREEN_PRIVACY = 1;
	/** Business Associates Agreement page
	 */
	public static final int SCREEN_BAA = 2;
	/** Athena Health page
	 */
	public static final int SCREEN_ATHENAHEALTH = 3;
	/** HIPAA compliance page
	 */
	public static final int SCREEN_ATEXTHIPAACOMPLIANCE = 4;
	
	
	 /**
	  * Assigned in initToolBar and read by setToolbarTitle, so initToolBar has to run first in
	  * onCreate.
	  */
	 private STToolbar mToolbar;
	 

	 
	 int mEnabledMenus = 0;

	 int mVisibleMenus = 0;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.act_termsconditions);
	  initToolBar();
      int type = this.getIntent().getIntExtra(TOC_EXTRA, 0);
	  // setup the webview
		 setupWebView(type);
		 setToolbarTitle(type);
	 }
	 private  void initToolBar(){
		  mToolbar = (STToolbar) findViewById(R.id.toolbar);
		  if(mToolbar != null)
		   setSupportActionBar(mToolbar);
		  
		
		  getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_up);
		  mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_backgroud));

		  // The positive_button view inside the toolbar layout is cast to Button, relabelled as
		  // close, and set to finish the activity.
		  View mView =  mToolbar.findViewById(R.id.positive_button);
		  Button positiveButton = (Button)mView;
		  positiveButton.setText(getResources().getString(R.string.close));
		  mView.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
			    TermsAndPolicyActivity.this.finish();
			   }
			  });
		
	 }

	 private void setToolbarTitle(int type){
	  mToolbar.showTitle(true);
	  mToolbar.setTitle(getTitleText(type));
	 }

	 /**
	  * SCREEN_BAA and any unknown type give a null title.
	  */
	 private String getTitleText(int type){
	  String titleText = null;
	  switch(type){
	   case SCREEN_PRIVACY:
	    titleText = getResources().getString(R.string.privacy_policy);
	    break;
	   case SCREEN_TOU:
	    titleText = getResources().getString(R.string.terms_of_use);
	    break;
	   case SCREEN_BAA:
	    break;
	   case SCREEN_ATHENAHEALTH : 
	    titleText = "athenaHealth";
		   break;
	   case SCREEN_ATEXTHIPAACOMPLIANCE :
		   titleText = "complaince";
		   break;
	  }
	  
	  return titleText;
	 }


		/**
	 * sets up the webview used to display the page
	 * 
	 * @param type page to be displayed
	 */
	private void setupWebView(int type) {
	 WebView wv = (WebView)findViewById(R.id.tou_webview);
	 String baseUrl = null;
	 // Page types map to getUrl indexes as follows: terms 6, privacy 8, BAA 9, athenaHealth 11,
	 // compliance 12. Only the first three also report a control to the tracker.
	 switch (type) {
	  case SCREEN_PRIVACY:
	   baseUrl = STMUtil.getUrl(8);
		   STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAgreementView, CLConstants.CLControl.PrivacyPolicy);
	   break;
	  case SCREEN_TOU:
	   baseUrl = STMUtil.getUrl(6);
		   STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAgreementView, CLConstants.CLControl.TermsOfUse);
	   break;  
	  case SCREEN_BAA:
	   baseUrl = STMUtil.getUrl(9);
		   STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAgreementView, CLConstants.CLControl.BusinessAssociateAgreement);
	   break;
	  case SCREEN_ATEXTHIPAACOMPLIANCE:
		  baseUrl = STMUtil.getUrl(12);
		  break;
	  case SCREEN_ATHENAHEALTH:
		  baseUrl = STMUtil.getUrl(11);
	   break;       
	 }
	 wv.getSettings().setJavaScriptEnabled(true);
	 // pdf documents are shown through the google docs viewer
	 String url = baseUrl.contains(".pdf") ? "https://docs.google.com/gview?embedded=true&url=" + baseUrl : baseUrl;
		 wv.loadUrl(url);
	}

	@Override
	public void onPermissionGranted(int request) {

	}

	@Override
	public void onPermissionDenied(int request) {

	}
	}
