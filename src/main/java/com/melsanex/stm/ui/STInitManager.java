/*
 * Drives the post-login onboarding flow by keeping an integer initialization state in the
 * preference manager and turning it into the next screen to show. goNextStep is the entry point. A
 * user who is not authenticated is sent to the login or intro screen. Otherwise a user-attributes
 * request is sent; its callback copies the server's flags onto the current user, computes and
 * stores a new state, and launches the matching activity. The stored state is what the callbacks
 * read. mPermissionToVerify, set by startVerification, switches state computation to the in-app
 * verification path.
 */
package com.melsanex.stm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STEnterpriseLiteInfo;
import com.melsanex.stm.data.model.STMUserAttributes;
import com.melsanex.stm.data.model.STSSOLoginParams;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqEnterprisesForUserLite;
import com.melsanex.stm.io.net.colleagues.NetReqGetRollOutToggleForUser;
import com.melsanex.stm.io.net.colleagues.NetReqGetStmUserAttributes;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.passcode.NetReqGetPasscode;
import com.melsanex.stm.ui.error.NetworkErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class STInitManager
{
	/**
	 * State codes stored through the preference manager. Their order matters because onAppStart
	 * compares the state with INIT_STATE_INITIALIZED using less-than, so every code below 15
	 * counts as unfinished.
	 */
	public static final int INIT_STATE_FIRST_LAUNCH_PERSISTENT = 0;
	public static final int INIT_STATE_ACCOUNT_CREATED_PERSISTENT = 2;
	public static final int INIT_STATE_PENDING_CONF_INFO = 3;
	public static final int INIT_STATE_PENDING_TOS_ACCEPTANCE = 5;
	public static final int INIT_STATE_PENDING_EMAIL_VERIFICATION = 6;
	public static final int INIT_STATE_MOBILE_COMPLETE = 7;
	public static final int INIT_STATE_PENDING_MDDO = 8;
	public static final int INIT_STATE_PENDING_NPI = 9;
	public static final int INIT_STATE_PENDING_LEXIS_NEXIS_FOR_NPI = 10;
	public static final int INIT_STATE_PENDING_LEXIS_NEXIS = 11;
	public static final int INIT_STATE_LEXIS_NEXIS_COMPLETE = 12;
	public static final int INIT_STATE_PENDING_PROFILE_CLAIM = 13;
	public static final int INIT_STATE_SHOW_VERIFIED_BANNER = 14;
	public static final int INIT_STATE_INITIALIZED = 15;
	public static final int INIT_STATE_PENDING_PIN_PERSISTENT = 15;
	/**
	 * navigatedFromPinScreen, declared near the end of the class, starts at 0, the value of
	 * NAVIGATED_FROM_NONE.
	 */
	public static final int NAVIGATED_FROM_NONE = 0;
	public static final int NAVIGATED_FROM_LOGIN = 1;
	public static final int NAVIGATED_FROM_FORGOTPIN = 2;
	public static final int NAVIGATED_FROM_CHANGE = 3;
	public static final int NAVIGATED_FROM_EXPIRED = 4;
	public static final int NAVIGATED_FROM_MAXPINATTEMPTS = 5;
	
	/**
	 * Broadcast action sent when in-app verification ends in the initialized state; the intent
	 * carries the verified permission under the "permission" extra.
	 */
	public static final String IN_APP_VERIFICATION_COMPLETE = "STInitManager.InAppVerificationComplete";
	
	/**
	 * Snapshot of the stored state, refreshed in the constructor and at the start of each
	 * goNextStep; the attribute callback reads the stored value instead.
	 */
	private int mState = INIT_STATE_FIRST_LAUNCH_PERSISTENT;
	private Context mContext = null;
	/**
	 * Activity that asked for the current step, finished once a following screen is launched; it
	 * may be null, as when startVerification passes null.
	 */
	private Activity mPrevActivity = null;
	/**
	 * Permission under in-app verification. While it is non-null, attribute responses use
	 * getNewStateForVerification; it is reset to null once that flow reaches the initialized
	 * state.
	 */
	private String mPermissionToVerify = null;
	
	/**
	 * Lets only one checkStmUserAttributes1 request be in flight; both of its callbacks clear it.
	 */
	private boolean isGetStmAttributesInProgress = false;
	/**
	 * Set by setIsNewAccount and cleared when the initialized screen is launched; it decides
	 * whether the email-verification screen requests a code.
	 */
	private boolean isNewAccount = false;
	
	private STSSOLoginParams ssoLoginParams;

	public void setSsoLoginParams(STSSOLoginParams ssoLoginParams) {
		this.ssoLoginParams = ssoLoginParams;
	}
	
	public  STSSOLoginParams getSsoLoginParams() {
		return this.ssoLoginParams;
	}
	
	/**
	 * Reads the stored state and the context from the STAppControl singleton, which therefore has
	 * to be available before construction.
	 */
	public STInitManager()
	{
		mState = getInitializationState();
		mContext = STAppControl.getInstance().getContext();
	}

	/**
	 * Runs the logout check only while the state snapshot is below 15.
	 */
	public void onAppStart()
	{
		if (mState < INIT_STATE_INITIALIZED){
			checkLogout();
		}
	}
	
	/**
	 * A current user with a null or empty PIN hash is unauthenticated, and one with a hash is
	 * marked initialized. With no current user nothing changes.
	 */
	private void checkLogout()
	{
		if (STUser.getCurrentUser() != null)
		{
			String pinHash = STUser.getCurrentUser().getPinhash();
			if (pinHash == null || pinHash.equals(""))
			{
				STAppControl.getInstance().unauthenticateUser();
			}
			else
			{
				setInitializationState(INIT_STATE_INITIALIZED);
			}
		}
	}
	

	/**
	 * From states 8 to 11 this moves to profile claim (13) when the skip flag is set, otherwise to
	 * 15; any other state goes to 15. The result is stored before goNextStep because goNextStep
	 * reads the state back from preferences.
	 */
	public void skipStep(Activity callingActivity)
	{
		int state = getInitializationState();
		switch (state)
		{
			case INIT_STATE_PENDING_MDDO:
			case INIT_STATE_PENDING_NPI:
			case INIT_STATE_PENDING_LEXIS_NEXIS_FOR_NPI:
			case INIT_STATE_PENDING_LEXIS_NEXIS:
				if (isSkip())
				{
					state = INIT_STATE_PENDING_PROFILE_CLAIM;
				}
				else
				{
					state = INIT_STATE_INITIALIZED;
				}
				break;
			default:
				state = INIT_STATE_INITIALIZED;
				break;
		}
		
		setInitializationState(state);
		goNextStep(callingActivity);
	}
	
	/**
	 * Picks the screen for a user who is not signed in. When the startup params name the login
	 * target, LoginActivity opens with those params forwarded as extras; otherwise IntroActivity
	 * opens. NEW_TASK allows starting from a non-Activity context, and the calling activity is
	 * finished in both branches.
	 */
	private void handleLogin()
	{
		Bundle appContextParam = STAppControl.getInstance()
				.getStartupAppParams();
		if (appContextParam != null
				&& appContextParam
						.containsKey("xtra_notif_target_act")
				&& appContextParam.getString(
						"xtra_notif_target_act").equals(
						"xtra_notif_target_login_act"))
		{

			Intent loginIntent = new Intent(mContext, LoginActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			loginIntent.putExtras(appContextParam);
			mContext.startActivity(loginIntent);
			if (mPrevActivity != null)
			{
				mPrevActivity.finish();
			}
		}
		else
		{
			Intent loginIntent = new Intent(mContext, IntroActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(loginIntent);
			if (mPrevActivity != null)
			{
				mPrevActivity.finish();
			}
		}
	}
	
	/**
	 * Same as the two-argument form, with the calling activity finished after a successful launch.
	 */
	public void goNextStep(Activity callingActivity)
	{
		goNextStep(callingActivity,true);
	}

	/**
	 * For a signed-in user this starts the attribute refresh and the passcode sync; their
	 * callbacks may launch the next screen later. It only launches synchronously when the stored
	 * state is already 15. With no pending permission, PinActivity starts and the caller is
	 * finished if that launch succeeded. With a pending permission, the caller is finished and the
	 * permission dropped without any launch.
	 */
	public void goNextStep(Activity callingActivity, boolean finishParent)
	{
		mPrevActivity = callingActivity;
		mState = STAppControl.getInstance().getPreferenceManager().getInitializationState();

		// Needs both a current user and an authenticated session; if either is missing, the flow
		// goes to handleLogin.
		boolean isLoggedIn = (STUser.getCurrentUser() != null) && STUser.getCurrentUser().authenticated();
		if (!isLoggedIn)
		{
			handleLogin();
		}
		else
		{
			checkStmUserAttributes1(finishParent);
			syncPasscode();
			//determine which activity to start (confirmation, verification, etc)
			if(mState == INIT_STATE_INITIALIZED)
			{
				if (mPermissionToVerify == null) {
					if (launchNextActivity(mState)) {
						if (mPrevActivity != null && finishParent)
							mPrevActivity.finish();
					}
				} else {
					if (mPrevActivity != null && finishParent) {
						mPrevActivity.finish();
					}
					mPermissionToVerify = null;
				}
			}
		}
	}

	
	/**
	 * Fetches the passcode policy and stores the days left before expiry as 365 minus the server's
	 * noOfDays, with noOfDays capped at 365. For example, noOfDays 30 stores 335, and noOfDays 400
	 * is capped and stores 0. Nothing is stored unless errcode is 0 and isActive parses to 1.
	 * Missing keys or non-numeric strings throw and are logged.
	 */
	private void syncPasscode() {
		final NetworkRequest req = new NetReqGetPasscode()
				.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest request, Object result) {
						JSONObject obj = (JSONObject) result;
						int errCode;
						try {
							JSONObject errCodeObj = ((JSONObject) result);
							errCode = errCodeObj.getInt("errcode");
							if (errCode == 0) {
								JSONObject getPasscodeObj = obj
										.getJSONObject("getPasscode");
								if (null != getPasscodeObj
										&& Integer.valueOf((getPasscodeObj
												.getString("isActive")))
												.intValue() == 1) {
									int noOfDays = Integer.valueOf(getPasscodeObj
											.getString("noOfDays"));

									if (noOfDays > 365) {
										noOfDays = 365;
									}
									STAppControl
											.getInstance()
											.getPreferenceManager()
											.setPasscodeExpireAfterDay(
													365 - noOfDays);
								}
							}
						} catch (Exception e) {
							EPOCLogger.e("STInitManager",e);
						}
					}

					@Override
					public boolean onError(NetworkRequest request, STError error) {
						return false;
					}

				});
		req.send();
	}
	/**
	 * Needs a current user. For an NPI holder it clears the stored NPI, records the permission,
	 * stores state 9 and runs goNextStep with no calling activity through the init manager held by
	 * STAppControl. Because the stored state is then not 15, goNextStep launches nothing itself
	 * and the attributes callback picks the screen. Other users are sent to CheckBackSoonActivity.
	 */
	public void startVerification(String permission)
	{
		if (STUser.getCurrentUser().isNpiHolder())
		{
			STUser.getCurrentUser().setNpi(null);
			mPermissionToVerify = permission;
			setInitializationState(INIT_STATE_PENDING_NPI);
			STAppControl.getInstance().getInitManager().goNextStep(null);
		}
		else
		{
			Intent npiIntent = new Intent(mContext, CheckBackSoonActivity.class);
			npiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(npiIntent);
		}
	}
	
	/**
	 * While the state is not already 15 and the user is not initialized, returns account
	 * confirmation (3) until the information is confirmed, then email verification (6) for a user
	 * who is not email-verified and not enterprise. Every other case returns 15. Needs a current
	 * user.
	 */
	private int getNewState(STMUserAttributes attribs, int state) {
		
        int newState = state;
		
		if (!attribs.isInitialized() && newState != INIT_STATE_INITIALIZED && !attribs.isInfoConfirmed()) {
			newState = INIT_STATE_PENDING_CONF_INFO;
		} else if(!attribs.isInitialized() 
				&& newState != INIT_STATE_INITIALIZED 
				&& !attribs.isEmailVerified()
				&& !STUser.getCurrentUser().isEnterprise()){
			// if not initialized and email not verified
			  newState = INIT_STATE_PENDING_EMAIL_VERIFICATION;
		}
		else
		{
			newState = INIT_STATE_INITIALIZED;
		}
		
		return newState;
	}
	
	
	/**
	 * Returns 15 at once when state is already 15, and also when the permission has no steps.
	 * Otherwise NPI entry (9) is chosen only if MD/DO is not required or the user has it, and one
	 * of two cases holds. Either occupation verification is required and the unverified user is an
	 * NPI holder, or that occupation condition fails and the identity status is not 2. Example:
	 * steps {mdDoRequired:false, occupationVerificationRequired:true} for an unverified NPI holder
	 * gives 9. All other paths keep 15, some with a log.
	 */
	private int getNewStateForVerification(STMUserAttributes attribs, int state) {
		
		int newState = INIT_STATE_INITIALIZED;
		if (state != INIT_STATE_INITIALIZED) {
			HashMap<String, Boolean> steps = STUser.getCurrentUser().getPermissions().getSteps(mPermissionToVerify);

			if ((steps != null) && (steps.size() > 0)) {
				if ((!steps.containsKey("mdDoRequired")) || (steps.get("mdDoRequired")==false) || (attribs.isMdDo()))
				{
					if ((steps.containsKey("occupationVerificationRequired")) && (steps.get("occupationVerificationRequired") == true)
							&& !attribs.isVerified()) {
						if (attribs.isNpiHolder()) {
							newState = INIT_STATE_PENDING_NPI;
						} else {
							EPOCLogger.e("Should not be here, in-app verification for non-verifiable user.");
							
						}
					} else {
						if (attribs.getIdVerificationStatus() != 2) {
							newState = INIT_STATE_PENDING_NPI;
						} else {
							EPOCLogger.e("Broken logic! Permission is not granted, but there is nothing to verify.");
						}
			
					}
				}
				
			} else {
				// log a critical message
				EPOCLogger.e("We don't have steps for this permission");
			}

		}
		return newState;
	}

	/**
	 * Refreshes the current user's flags from the attributes request without changing the
	 * initialization state or launching screens. The caller's listener hears of success after the
	 * user is updated, and a roll-out toggle request follows every success. On a fatal error code
	 * it logs out without telling the listener; other errors are forwarded. It returns true in
	 * both cases.
	 */
	public void updateStmUserAttributes(final NetworkRequest.NetworkResponseListener responseListener) {
		final NetworkRequest req = new NetReqGetStmUserAttributes()
				.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest request, Object result) {
						STUser currentUser = STUser.getCurrentUser();
						if (currentUser != null)
						{
							STMUserAttributes attribs = (STMUserAttributes) result;
							if (null != attribs) {
								currentUser.setIsMdDo(attribs.isMdDo());
								currentUser.setIdentityVerifiedState(attribs
										.getIdVerificationStatus());
								currentUser
										.setUserEnterpriseStackRestricted(attribs
												.isUserEnterpriseStackRestricted());
								currentUser.setEnterprise(attribs.isEnterprise());
								currentUser.setIsPhysicianVerified(attribs
										.isVerified());
								currentUser.setPermissions(attribs
										.getPermissions());
								currentUser
										.setIsNpiHolder(attribs.isNpiHolder());
								currentUser.setIsInitialized(attribs
										.isInitialized());
								currentUser.setEmailVerified(attribs
										.isEmailVerified());
								currentUser
										.setCommunityEnterprise(attribs
												.isCommunityEnterpriseUser());
								currentUser.setContextIdList(attribs
										.getContextIdList());

								// set Proxy Params
								currentUser.setOccupationId(attribs
										.getOccupationId());
								currentUser.setProxyGatewayURL(attribs
										.getProxyGatewayURL());
								currentUser
										.setUserEnterpriseStackRestricted(attribs
												.isUserEnterpriseStackRestricted());

								// PIN is enforced only for enterprise users whose server marks it
								// as required. The preference is set to the app's own PIN,
								// disabling it is forbidden, and the enforcement is reported with
								// option 2. Any other user may disable it.
								if (attribs.isPinRequired()
										&& attribs.isEnterprise()) {

									EPOCLogger
											.d("PIN",
													"The user is an Enterprise user and has the PIN Required");

									currentUser
											.setPinPref(STUser.PIN_PREF_STM);
									currentUser
											.setPinDisableAllowedByEnterprise(false);

									// Report to server about enforcement
									NetReqReportPinOption reportPinOption = new NetReqReportPinOption(
											2);
									reportPinOption.send();
								} else {

									currentUser
											.setPinDisableAllowedByEnterprise(true);
								}

							}
							// These run whenever a current user exists, even if the response
							// carried no attributes.
							STAppControl.getInstance().updateSettingsBadge();
							updateUserEnterpriseStatus();

							if (null != attribs && attribs.isWelcomeViewed()) {
								STAppControl.getInstance().getPreferenceManager().setTooltipShown("<welcome>");
							}

							if (null != attribs) {
								STAppControl.getInstance().getPreferenceManager().setCommEntColleagueNotifOn(attribs.isCommEntColleagueNotifOn());
							}

						}

						if (responseListener != null) {
							responseListener.onSuccess(request, result);
						}

						//fire off a getRollOutToggle
						(new NetReqGetRollOutToggleForUser()
								.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

									@Override
									public void onSuccess(NetworkRequest request,
											Object result) {
									}

									@Override
									public boolean onError(NetworkRequest request,
											STError error) {
										return false;
									}
								})).send();
					}

					@Override
					public boolean onError(NetworkRequest request, STError error) {
						if(NetworkErrorHandler.isFatalError(error.getCode())){
							STAppControl.getInstance().logout();
						}else if(responseListener != null){
							responseListener.onError(request, error);
						}
						return true;
					}

				});
		req.send();
	}
	
	/**
	 * Works like updateStmUserAttributes but also drives onboarding. After copying the flags it
	 * computes the next state, using the verification path when a permission is pending, stores
	 * it, and may launch a screen. finishPrevActivity decides whether mPrevActivity is closed
	 * after a launch. A call made while a request is in flight returns at once, so its finish
	 * choice is lost.
	 */
	private void checkStmUserAttributes1(final boolean finishPrevActivity)
	{
		if (isGetStmAttributesInProgress) {
			// we are already making a call.
			// do not make another call.
			return;
		}
		
		isGetStmAttributesInProgress = true;
		
		final NetworkRequest req = new NetReqGetStmUserAttributes().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			
			@Override
			public void onSuccess(NetworkRequest request, Object result)
			{
				STUser currentUser = STUser.getCurrentUser();
				if (currentUser != null)
				{
					// prevState is read before the new state is stored so the launch check below
					// can tell whether anything changed.
					int prevState = getInitializationState();
					int newState = prevState;
					STMUserAttributes attribs = (STMUserAttributes) result;
					if (null != attribs)
					{
						currentUser.setIsMdDo(attribs.isMdDo());
						currentUser.setIdentityVerifiedState(attribs.getIdVerificationStatus());
						currentUser.setUserEnterpriseStackRestricted(attribs
								.isUserEnterpriseStackRestricted());
						currentUser.setEnterprise(attribs.isEnterprise());
						currentUser.setIsPhysicianVerified(attribs.isVerified());
						currentUser.setPermissions(attribs.getPermissions());
						currentUser.setIsNpiHolder(attribs.isNpiHolder());
						currentUser.setIsInitialized(attribs.isInitialized());
						currentUser.setEmailVerified(attribs.isEmailVerified());
						currentUser.setCommunityEnterprise(attribs.isCommunityEnterpriseUser());
						currentUser.setContextIdList(attribs.getContextIdList());

						//set Proxy Params
						currentUser.setOccupationId(attribs.getOccupationId());    
						
						
						if (attribs.isPinRequired() && attribs.isEnterprise()) {
							
							EPOCLogger.d("PIN",
									"The user is an Enterprise user and has the PIN Required");
							
							currentUser.setPinPref(STUser.PIN_PREF_STM);
							currentUser.setPinDisableAllowedByEnterprise(false);
							
							//Report to server about enforcement
							NetReqReportPinOption reportPinOption = new NetReqReportPinOption(2);
							reportPinOption.send();
						} else {
							
							currentUser.setPinDisableAllowedByEnterprise(true);
						}
						
						// With a null result, newState stays prevState, so the same state is
						// stored again.
						if (mPermissionToVerify != null) {
							newState = getNewStateForVerification(attribs,newState);
						} else {
							newState = getNewState(attribs, newState);
						}
					}


					STAppControl.getInstance().getPreferenceManager().setInitializationState(newState);
					
					STAppControl.getInstance().updateSettingsBadge();
					// Enterprise info is only fetched once onboarding has reached 15.
					if(newState == INIT_STATE_INITIALIZED){
						updateUserEnterpriseStatus();
					}

					if (null != attribs && attribs.isWelcomeViewed()) {
						STAppControl.getInstance().getPreferenceManager().setTooltipShown("<welcome>");
					}

					if (null != attribs) {
						STAppControl.getInstance().getPreferenceManager().setCommEntColleagueNotifOn(attribs.isCommEntColleagueNotifOn());
					}
					
					// if in case new state is INIT_STATE_INITIALIZED and we are already at INIT_STATE_INITIALIZED, don't call a new activity
					if ( (newState != INIT_STATE_INITIALIZED) || (prevState != newState) )
					{
						// In-app verification that ends at 15 broadcasts completion instead of
						// opening PinActivity. For example, prevState 9 and newState 15 with a
						// pending permission sends the broadcast and clears the permission.
						if (mPermissionToVerify != null && newState == INIT_STATE_INITIALIZED) 
						{
							Intent verComIntent = new Intent(IN_APP_VERIFICATION_COMPLETE);
							verComIntent.putExtra("permission", mPermissionToVerify);
							STMUtil.sendBroadcast(verComIntent);
							
							mPermissionToVerify = null;
							
							if (mPrevActivity != null && finishPrevActivity)
								mPrevActivity.finish();
						}
						// in case of in-app verification success, we have a specific handling above, so, don't call launchNextActivity
						else if (launchNextActivity(newState)) {
							if (mPrevActivity != null && finishPrevActivity)
								mPrevActivity.finish();
						}
						
					}
				}
				else
				{
					EPOCLogger.e("getStmUserAttributes: user is null!");
					EPOCLogger.e(Log.getStackTraceString(new Exception()));
				}
					
				
				// Cleared before the toggle request so a later goNextStep can send a new
				// attributes request.
				isGetStmAttributesInProgress = false;
				//fire off a getRollOutToggle
				(new NetReqGetRollOutToggleForUser()
						.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

							@Override
							public void onSuccess(NetworkRequest request,
									Object result) {
							}

							@Override
							public boolean onError(NetworkRequest request,
									STError error) {
								return false;
							}
						})).send();
			}
			
			@Override
			public boolean onError(NetworkRequest request, STError error)
			{
				// Clearing the guard first means even a fatal error leaves the next call free to
				// retry. A fatal code logs out and returns true; other errors return false.
				isGetStmAttributesInProgress = false;
				if(NetworkErrorHandler.isFatalError(error.getCode())){
					STAppControl.getInstance().logout();
					return true;
				}else{
					return false;
				}
			}
		});
		req.sendNow();
	}
	
	public void updateUserEnterpriseStatus(){
		updateUserEnterpriseStatus(null);
	}
	/**
	 * Fetches the lite enterprise list for the current user and stores its JSON array on the user;
	 * without a current user nothing is sent. The listener hears of success only for a non-null
	 * response. Errors are forwarded, and false is returned.
	 */
	public void updateUserEnterpriseStatus(final NetworkRequest.NetworkResponseListener responseListener) {
		if (STUser.getCurrentUser() != null) {
			final NetReqEnterprisesForUserLite netRequest = new NetReqEnterprisesForUserLite(
					STUser.getCurrentUser().userID());

			netRequest.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
				@Override
				public boolean onError(NetworkRequest req, STError error) {
					if (responseListener != null) {
						responseListener.onError(req, error);
					}
					return false;
				}

				@Override
				public void onSuccess(NetworkRequest req, Object response) {
					// The user is checked again because it may have gone while the request was
					// pending.
					if (STUser.getCurrentUser() != null) {
						STEnterpriseLiteInfo getEnterpriseInfoResp = (STEnterpriseLiteInfo) response;

						if (getEnterpriseInfoResp != null) {
							STUser.getCurrentUser().setEnterpriseInfo(
									getEnterpriseInfoResp.getJSONArray());
							if (responseListener != null) {
								responseListener.onSuccess(req, response);
							}

						} else {
							EPOCLogger
									.e("Enterprise info from the server is null");
						}
					}
				}
			});

			netRequest.send();
		}
	}

	
	/**
	 * Starts the screen for a state and returns whether one was started. States with no case here
	 * (2, 7, 8, 10 to 13) log and return false, so callers leave the calling activity open.
	 */
	private boolean launchNextActivity(int newState)
	{
		EPOCLogger.d("Init Manager, launching activity for state: " + newState);
		boolean isSuccessful = true;
		switch (newState)
		{
			case INIT_STATE_FIRST_LAUNCH_PERSISTENT:
			{
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(loginIntent);
				break;
			}
			
			case INIT_STATE_PENDING_CONF_INFO:
			{
				Intent registerIntent = new Intent(mContext,ConfirmAccountActivity.class);
				registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(registerIntent);
				break;
			}
			case INIT_STATE_PENDING_NPI: 
			{
				Intent npiIntent = new Intent(mContext, NpiActivity.class);
				npiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(npiIntent);
				break;
			}
			case INIT_STATE_SHOW_VERIFIED_BANNER:
			{				
				// State 15 is stored before the banner opens, so the next goNextStep goes on to
				// the PIN screen instead of showing the banner again.
				setInitializationState(INIT_STATE_INITIALIZED);
				Intent bannerIntent = new Intent(mContext, BannerActivity.class);
				bannerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(bannerIntent);
				break;
			}	
			case INIT_STATE_PENDING_TOS_ACCEPTANCE:
			{
				Intent tosIntent = new Intent(mContext, TosActivity.class);
				tosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(tosIntent);
				break;
			}
			
			case INIT_STATE_PENDING_EMAIL_VERIFICATION:
			{
				Intent tosIntent = new Intent(mContext, VerifyEmailActivity.class);
				tosIntent.putExtra("mode", 0);
				tosIntent.putExtra("isInApp", false);
				// A just-created account, where isNewAccount is true, passes false here, so no new
				// code is requested.
				tosIntent.putExtra("shouldRequestCode",(!isNewAccount));
				tosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(tosIntent);
				break;
			}
			case INIT_STATE_INITIALIZED:
			{
				// Reaching the final screen ends the new-account case for later email-verification
				// launches.
				isNewAccount = false;
				
				Intent verifiedIntent = new Intent(mContext, PinActivity.class);
				verifiedIntent.putExtra("xtraIsPopup", false);
				verifiedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mContext.startActivity(verifiedIntent);
				break;
			}
			default: {
				isSuccessful = false;
				EPOCLogger.e("Unknown init state");
				break;
			}
		
		}
		return isSuccessful;
	}
	
	/**
	 * All of these go through the preference manager of the STAppControl singleton, so every
	 * instance reads and writes the same stored values.
	 */
	private void setInitializationState(int newState)
	{
		STAppControl.getInstance().getPreferenceManager().setInitializationState(newState);
	}

	private int getInitializationState()
	{
		return STAppControl.getInstance().getPreferenceManager().getInitializationState();
	}
	
	private boolean isSkip()
	{
		return STAppControl.getInstance().getPreferenceManager().getSkipState();
	}
	
	@SuppressWarnings("unused")
	private void setSkipState(boolean isSkip)
	{
		STAppControl.getInstance().getPreferenceManager().setIsSkip(isSkip);
	}

	/* Authentication Type Selected */
	public int selectedLoginMode = 0;
	/**
	 * Values for selectedLoginMode, whose default 0 equals LOGIN_MODE_NONE.
	 */
	public static final int LOGIN_MODE_NONE = 0;
	public static final int LOGIN_MODE_ATEXT = 1;
	public static final int LOGIN_MODE_ANET = 2;
	public static final int LOGIN_MODE_SSO = 3;
	
	/* Pin Screen Navigation */
	public int navigatedFromPinScreen = 0;
	
	/* Authentication type - Ping/SSO/Okta */
	public static final int ANET_LOGIN_URL_NONE = 0;
	public static final int ANET_LOGIN_URL_Pingfed  = 1;
	public static final int ANET_LOGIN_URL_OktaIDP  = 2;
	/**
	 * Default 0 equals ANET_LOGIN_URL_NONE.
	 */
	public int aNetLoginUrl = 0;

	/**
	 * Only affects the email-verification screen if it is set before state 6 is launched.
	 */
	public void setIsNewAccount(boolean state) {
		isNewAccount = state;
	}

}
