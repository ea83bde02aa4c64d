/*
 * Wraps two private SharedPreferences files of the given Context and exposes typed getters and
 * setters for session bookkeeping. Every call fetches the file again through getSettings or
 * getCLSettings, so only the Context is kept and no values are cached here. Session id, sequence
 * number, last-active time, version and both counters go to the Settings file with commit, which
 * writes synchronously. Session start and end times go to the CLSettings file with apply, which
 * writes in the background. The two count methods read, increment and store, so each call changes
 * the stored value.
 */
package com.melsanex.cl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melsanex.logger.EPOCLogger;

public class Settings {

private Context cxt = null; 
	
	/**
	 * A null context leaves cxt null, so the getSettings call below throws NullPointerException
	 * and construction fails at once rather than on first use.
	 */
	public Settings(Context cxt) {
		if(cxt != null){
			this.cxt = cxt;
		}		
		this.getSettings();
	}
	
	public SharedPreferences getSettings () {
		return this.cxt.getSharedPreferences(Constants.Settings.SETTINGS, Context.MODE_PRIVATE);
	}	
	
	public SharedPreferences getCLSettings () {
		return this.cxt.getSharedPreferences(Constants.Settings.CL_SETTINGS, Context.MODE_PRIVATE);
	}	
	
	public String getCLSessionID () {
		// Returns the string "-1" until setCLSessionID has stored an id.
		return this.getSettings().getString(Constants.Settings.CL_SESSION_ID, "-1");
	}
	
	public void setSessionStartTime(long time){
		SharedPreferences.Editor editor = this.getCLSettings().edit();
		editor.putLong(Constants.Settings.SESSION_START_TIME, time);
		editor.apply();
	}
	
	public long getSessionStartTime(){
		return this.getCLSettings().getLong(Constants.Settings.SESSION_START_TIME, 0);
	}
	
	public void setSessionEndTime(long time){
		SharedPreferences.Editor editor = this.getCLSettings().edit();
		editor.putLong(Constants.Settings.SESSION_END_TIME, time);
		editor.apply();
	}
	
	public long getSessionEndTime(){
		return this.getCLSettings().getLong(Constants.Settings.SESSION_END_TIME, 0);
	}
	
	public void setCLSessionID (String id) {
		SharedPreferences.Editor editor = this.getSettings().edit();
		editor.putString(Constants.Settings.CL_SESSION_ID, id);
		editor.commit();
	}

	public int getCLSeqNum () {
		// Returns -1 until setCLSeqNum has stored a value.
		return this.getSettings().getInt(Constants.Settings.CL_SEQ_NUM, -1);
	}
	
	public void setCLSeqNum (int num) {
		SharedPreferences.Editor editor = this.getSettings().edit();
		editor.putInt(Constants.Settings.CL_SEQ_NUM, num);
		editor.commit();
	}
	
	public void setCLLastActiveTime (long time) {
		SharedPreferences.Editor editor = this.getSettings().edit();
		editor.putLong(Constants.Settings.CL_LAST_ACTIVE_TIME, time);
		editor.commit();
	}
	
	public long getCLLastActiveTime () {
		return this.getSettings().getLong(Constants.Settings.CL_LAST_ACTIVE_TIME, 0);
	}
	
	/**
	 * Not a pure read: each call adds one and saves it. If 4 is stored, the call returns 5 and
	 * leaves 5 stored; the first call ever returns 1.
	 */
	public long getAllSessionCount() {
		long num = 1;
		SharedPreferences settings = this.getSettings();
		long count = settings.getLong(
				Constants.Settings.AllSessionCount, 0);
		count++;
		editSharedPreferences(settings,
				Constants.Settings.AllSessionCount, count);
		num = count;

		return num;
	}
	

	/**
	 * Counts calls per installed version. While the stored Version equals versionName, the counter
	 * is incremented and saved. On a mismatch, including the first call, where Version reads as
	 * "", the counter is set to 1 and the new version is saved. If the package lookup fails, the
	 * method returns 0 and stores nothing.
	 */
	public long getAppSessionCount() {
		long num = 0;
		SharedPreferences settings =this.getSettings();
		String versionName = "";
		PackageInfo pInfo;
		try {
			pInfo = this.cxt.getPackageManager().getPackageInfo(
					this.cxt.getPackageName(), 0);
			versionName = pInfo.versionName;
			String cachedVersion = settings.getString(
					Constants.Settings.Version, "");
			if (versionName.equals(cachedVersion)) {
				long count = settings.getLong(
						Constants.Settings.AppSessionCount, 0);
				count++;
				editSharedPreferences(settings,
						Constants.Settings.AppSessionCount, count);
				num = count;
			} else {
				editSharedPreferences(settings,
						Constants.Settings.AppSessionCount, 1);
				editSharedPreferences(settings,
						Constants.Settings.Version, pInfo.versionName);
				num = 1;

			}
		} catch (PackageManager.NameNotFoundException e) {
			EPOCLogger.e("Message", e);

		}

		return num;
	}

	
	/**
	 * Each overload opens its own editor and commits at once, so two calls in a row give two
	 * separate synchronous writes.
	 */
	private void editSharedPreferences (SharedPreferences _prefs, String key, String value) {
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString(key, value);
		editor.commit ();		
	}
	
	private void editSharedPreferences (SharedPreferences _prefs, String key, long value) {
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putLong(key, value);
		editor.commit ();		
	}


}
