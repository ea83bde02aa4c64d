/*
 * Supplies app-specific pieces to EPOCAuthManager: the base URL, the STUser and
 * STUserAuthorization types it creates, the app id, the app version and the device id.
 * authenticateUserName defers to the base class and saves the user name in the preference manager
 * only when the base class returns true.
 */
package com.melsanex.stm.io.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melsanex.epocauthorization.EPOCAuthManager;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocuser.EPOCUser;
import com.melsanex.epocuser.EPOCUserAuthorization;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

public class STAuthManager extends EPOCAuthManager {
	@Override
	protected String baseURLString() {
		return STMUtil.getUrl(1);
	}

	@Override
	protected EPOCUser getNewUser() {
		return new STUser(); 
	}

	@Override
	protected String getAppVersion() {
		// Reads this package's version name; any exception, such as a missing package, falls back
		// to the value below.
		Context context = STAppControl.getInstance().getContext(); 
		String appVersion = null; 
		try { 
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			appVersion = packageInfo.versionName;
		} catch(Exception e) { 
			EPOCLogger.e("STAuthManager", "App version name is not found", e);
			// set this to something non-zero but otherwise meaningless
			appVersion = "1";
		}
		return appVersion;
	}  

	/**
	 * Method to get the device id
	 * @return the device id
	 * @throws EPOCException
	 */
	@Override 
	protected String getDeviceId() throws EPOCException { 
		// Delegates to the app's device manager with the app context.
		return STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl.getInstance().getContext());
	}

	/**
	 *  Method to instantiate the User Authorization object.
	 */
	@Override
	protected EPOCUserAuthorization getNewUserAuthorization(
			HashMap<String, Object> responseDict) {
		return new STUserAuthorization(responseDict);
	}

	@Override
	public boolean authenticateUserName(String userName, String token) throws EPOCException { 

		// An exception from the base check propagates and leaves the stored user name unchanged.
		final boolean isAuthenticated = super.authenticateUserName(userName, token); 
		if(isAuthenticated) {
			STAppControl.getInstance().getPreferenceManager().setUserName(userName);
		}
		return isAuthenticated; 
	}  

    @Override
    protected String getAppID() {
        // Same app id that NetworkRequest sends with every request.
        return "STME";
    }
}
