/*
 * Wraps three private SharedPreferences files named Settings, Flags and Config for one context,
 * and reads and writes the user name, session ID and device ID, all kept in Settings. Each
 * accessor fetches the file anew, and each setter uses commit, so the value is on disk before the
 * method returns.
 */
package com.melsanex.epocdevice;

import android.content.Context;
import android.content.SharedPreferences;

public class EPOCPreferenceManager  {
	private static final String flags = "Flags";
    private static final String config = "Config";
    
    private static final String settings = "Settings";

    private static final String USERNAME = "UserName";
    
    private static final String SESSIONID = "SessionID";

    Context  context;
    
    /**
     * Only subclasses and classes in this package can create instances; each keeps the context
     * used for every lookup.
     */
    protected EPOCPreferenceManager(Context ctx) {
    	this.context = ctx;
    }

    protected SharedPreferences getSettings() {
        return this.context.getSharedPreferences(settings, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getFlags() {
        return this.context.getSharedPreferences(flags, Context.MODE_PRIVATE);
    }

    public SharedPreferences getConfig() {
        return this.context.getSharedPreferences(config, Context.MODE_PRIVATE);
    }


    public String getUserName() {
        SharedPreferences prefs = this.getSettings();
        // An unset user name reads as an empty string, whereas the session and device IDs read as
        // null.
        return prefs.getString(USERNAME, "");
    }

    public void setUserName(String username) {
        SharedPreferences prefs = this.getSettings();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME, username);
        editor.commit();
    }

    public String getSessionID() {
        SharedPreferences prefs = this.getSettings();
        return prefs.getString(SESSIONID, null);
    }

    void setSessionId(String sessionId) {
        SharedPreferences prefs = this.getSettings();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SESSIONID, sessionId);
        editor.commit();
    }

    /**
     * Key under which the device ID is stored in Settings.
     */
    private static final String gcmRegistrationKey = "deviceId";

    String getDeviceId() {
    	SharedPreferences epocSettings = this.getSettings();
    	return epocSettings.getString(gcmRegistrationKey, null);
    }

    /**
     * Passing null removes the key, so getDeviceId then returns null again.
     */
    void setDeviceId(String registrationID) {
    	SharedPreferences epocSettings = this.getSettings();
    	SharedPreferences.Editor editor = epocSettings.edit();
    	editor.putString(gcmRegistrationKey, registrationID);
    	editor.commit();
    }

}
