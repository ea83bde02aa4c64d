/*
 * Shows the same legal pages as a form activity: the title goes into the base toolbar, and the
 * single positive menu button reads close and finishes. Fragment-bus events can change which menu
 * items are visible or enabled. A pin expiry is only passed to the base class once the stored
 * initialization state is at least 15. Links opened inside the page load in the same WebView.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.util.STMUtil;

public class TermsConditionsActivity extends STBaseFormActivity  {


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
	
	 int mEnabledMenus = 0;
	 int mVisibleMenus = 0;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.act_termsconditions);
	  setupActionBar(TOOLBAR_TYPE_NORMAL);
	  // The bus receiver is registered before updateMenuItems, so menu bits sent by fragments go
	  // through the same update path.
	  setupBus();
      int type = this.getIntent().getIntExtra(TOC_EXTRA, 0);
	  // setup the webview
	  setupWebView(type);
	  setToolbarTitle(type);
	      // Passing MENU_POSITIVE as both the visible and the enabled bits shows only the close
	      // button, and enables it.
	      updateMenuItems(MENU_POSITIVE , MENU_POSITIVE );	
	 }


	 private void setToolbarTitle(int type){
	  getToolbar().showTitle(true);
	  getToolbar().setTitle(getTitleText(type));
	 }

	 /**
	  * Only privacy and terms of use have titles here; every other type gives null.
	  */
	 private String getTitleText(int type){
	  String titleText = null;
	  switch(type){
	   case SCREEN_PRIVACY:
	    titleText = getString(R.string.privacy_policy);
	    break;
	   case SCREEN_TOU:
	    titleText = getString(R.string.terms_of_use);
	    break;
	   case SCREEN_BAA:
	    break;
	   case SCREEN_ATHENAHEALTH : 
	   break;
	  }
	  
	  return titleText;
	 }
	
	private void setupBus(){
			
		getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {
			STBusUpdateMenus busevt = (STBusUpdateMenus)event;
			updateMenuItems(busevt.getVisibleBits(), busevt.getEnabledBits()); 
			
			return null;
			}});
		
	}
	
	@Override
    protected void onPinExpired() {
		// While the initialization state is below 15, a pin expiry is ignored.
		if (STAppControl.getInstance().getPreferenceManager().getInitializationState() >= 15) {
            super.onPinExpired();
		}
    }
	
	@Override
	protected String getButtonText(int button) {
	 String buttonText = null;
	 // Buttons other than negative and positive get null text.
	 switch (button){
	      case MENU_NEGATIVE:
	       buttonText = getResources().getString(R.string.cancel);
	      break;
	      case MENU_POSITIVE:
	       buttonText = getResources().getString(R.string.close);
	       break;
	 }
	 return buttonText;
	}
	@Override
	protected void onButtonPress(int button) {
	 // Both buttons simply close the page.
	 switch (button){
	      case MENU_NEGATIVE:
	       finish();
	       break;
	      case MENU_POSITIVE:
	       finish();
	       break;
	 }
	}
	/**
	 * sets up the webview used to display the page
	 * 
	 * @param type page to be displayed
	 */
	private void setupWebView(int type) {
	 WebView wv = (WebView)findViewById(R.id.tou_webview);
	 String baseUrl = null;
	 wv.loadUrl(baseUrl);
	 // Types map to the same getUrl indexes as in TermsAndPolicyActivity; an unknown type leaves
	 // baseUrl null.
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
	  case SCREEN_ATEXTHIPAACOMPLIANCE : 
		   baseUrl = STMUtil.getUrl(12);
		   break;
	  case SCREEN_ATHENAHEALTH:
		   baseUrl = STMUtil.getUrl(11);
	  break;       
	 }
	 // keep navigation inside the webview
	 wv.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }
	    });
	 wv.loadUrl(baseUrl);
	}
	}
