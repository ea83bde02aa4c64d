package com.melsanex.stm.data.prefs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.epocdevice.EPOCPreferenceManager;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.util.STMUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Typed accessors over the app's SharedPreferences store, from getSettings(). Each key has one
 * getter that supplies the default for a missing entry and one setter. Setters mostly use
 * commit(), which writes synchronously, so a read right after a set sees the new value on disk
 * too.
 */
public class STPreferences extends EPOCPreferenceManager
{
    private static final String HAS_SAVED_PROFILE = "hasSavedProfile";
    private static final String RELEASE_NOTES = "releaseNotes";
    private static final String ALLOWED_VERSIONS = "allowedVersions";
    private static final String SOFT_UPDATE_VERSIONS = "softUpdateVersions";
    private static final String PIN_EXPIRE_TIME = "pin_expire_time";
    private static final String DEVICE_ID = "deviceId";
    private static final String INITIALIZATION_STATE = "initializationState";
    private static final String SKIP_STATE = "skipState";
    private static final String SHOWN_TOOLTIPS = "shownTooltips";
    private static String QUICK_TEXT_DB_STATE = "quickTextDbState";

    //App preferences
    
    private static final String NOTIFICATIONS_REG_ID = "notificationsRegId";
    private static final String NOTIFICATIONS_STATE = "notificationsState";
    private static final String COMM_ENT_COLLEAGUE_NOTIF_STATE = "commEntColleagueNotif";
    private static final String NOTIF_NEW_MESSAGE_NUM = "notifNewMessageNum";
    private static final String NOTIF_NEW_MESSAGE_IDS = "notifNewMessageIds";
    private static final String NOTIF_KEY_COLL = "notifColl";
    private static final String NOTIF_KEY_TOPCOLL_ID = "notifTopCollId";
    private static final String NOTIF_KEY_TOPCOLL_NAME = "notifTopCollName";
    private static final String NOTIFS_NUM_COLL = "notifCollNumbers";
    private static final String IS_PROFILEPIC_DWNLD_NEEDED = "isProfilePicDownloadNeeded";
    
    private static final String LASTTHREADLISTSYNCDATE = "lastThreadListSyncDate";
    private static final String LASTMESSAGESSYNCDATE = "lastMessageSyncDate";
    private static final String LASTCOLLEAGUESSYNCDATE = "lastColleagueSyncDate";
    private static final String LAST_SUGGESTED_COLLEAGUESSYNCDATE = "lastSuggestedColleagueSyncDate";
    private static final String LASTGROUPSYNCDATE = "lastGroupSyncDate";
	private static final String LAST_QUICK_TEXT_SYNC_DATE = "lastQuickTextSyncDate";
    private static final String LASTBUSYSTATUSDATE = "lastBusyStatusDate";
    
	private static final String CONTACT_SYNC_STATE = "contactSyncState";
    private static final String CONTACT_SYNC_TIMESTAMP = "contactSyncTimestamp";
    private static final String CONTACT_SYNC_TIMEOUT = "contactSyncTimeout";
	private static final String CONTACT_SYNC_BANNER = "contactSyncBannerDismissed";
	private static final String OPTIMIZE_LONG_POLLONG = "optimizeLongPolling";
	
	private static final String CURRENT_VERSION = "currentVersion";
	private static final String PIN_ATTEMPTS = "pinAttempts";
	private static final String SETUP_COMPLETE = "setupComplete";
	
	private static final String DISPLAY_SPECIALTY = "displaySpecialty";
	private static final String DISPLAY_LOCATION = "displayLocation";
	private static final String REJOIN_WARNING = "rejoinWarning";
	private static final String PASSWORD_EXPIRE_FIRST_TIME = "passwordExpiredFirstTime";
	private static final String PASSWORD_EXPIRE_LAST_TIME = "passwordExpiredLastTime";
	
	private static final String UPGRADE_REMINDER_LAST_SHOWN = "upgradeReminderLastShown";
	
	public static final String TOOLTIP_WELCOME = "<welcome>";
	public static final String TOOLTIP_CREATE_GROUP = "<group>";
	public static final String TOOLTIP_START_MESSAGE = "<message>";
	
	public static final String BADGE_COUNT = "BADGE_COUNT";
	
	//Profile Picture URL
	private static final String USER_PROFILE_PIC_URL = "userProfilePicUrl";
	
	private static final String MSG_ACTIVITY_FIRST_LAUNCH = "msgThreadActivityFirstLaunch";
	private static final String IS_SSO_TRIGGERED_FROM_APP = "isSSOTriggeredFromApp";
	
	//Alerts
	private static final String ALERT_SOUND_URI = "alertSoundUri";
	private static final String ALERT_VIBRATION = "alertVibration";
	
	//Security
	private static final String LAST_PIN_CHANGED_DATE = "lastPinChangedDate";
	private static final String LAST_COLL_REQUEST_SYNC_DATE = "lastColleagueRequestSyncDate";
	
	//Reminder to verify email address
	private static final String VERIFY_EMAIL_REMINDER_LAST_SHOWN = "verifyEmailReminderLastShown";
	
	//Expire pin after day.
	private static final String DAYS_SINCE_PIN_CREATED = "daysSincePinCreated";
	
	//Debugging
	private static final String DEBUGSETS_ANET_ENVIRON = "aNetDebugEnviron";
	private static final String DEBUGSETS_ANET_ENVIRON_CUSTOM_URL = "aNetDebugEnvironCustomURL";
	private static final String DEBUGSETS_ENVIRON = "debugEnviron";
	//Keep track of LoggingLevel
	private static final String DEBUGSETS_LOGGING = "debugLogging";
	private static final String DEBUGSETS_INVITES = "debugInvites";
	private static final String DEBUGSETS_PHOTO = "debugPhotoEnabled";
	private static final String DEBUGSETS_PHOTO_STORAGE_SIZE = "debugPhotoStorageSize";
	private static final String DEBUGSETS_ENCRYPT = "debugEncrypt";
	private static final String DEBUGSETS_NPI = "debugNpi";
	private static final String DEBUGSETS_COLLEAGUE_SYNC_ERROR = "debugColleagueSyncError";
	private static final String DEBUGSETS_COLLEAGUE_SERVERSIDE_ERROR = "debugColleagueServerSideError";
	private static final String DEBUGSETS_MESSAGES_SYNC_ERROR = "debugMessagesSyncError";
	private static final String DEBUGSETS_GROUPS_SYNC_ERROR = "debugGroupsSyncError";
	private static final String DEBUGSETS_LP_SYNC_ERROR = "debugLongPollingSyncError";
	private static final String DEBUGSETS_CHANGE_PIN_DB_ERROR = "debugChangePinDBError";
	private static final String DEBUGSETS_LOADING_CONV_DB_ERROR = "debugLoadingConvDBError";
	private static final String DEBUGSETS_LOADING_COLLEAGUE_DB_ERROR = "debugLoadingColleagueDBError";
	private static final String DEBUGSETS_LOADING_GROUP_DB_ERROR = "debugLoadingGroupDBError";
	
	//Kill switch debugging
	private static final String DEBUGSETS_KILLSWITCH_APP_VERSION = "debugKillSwitchAppVersion";
	
	
	private static final String DEBUGSETS_PASSCODE_TIMEOUT = "passcodeTimeout";
	private static final String KILLSWITCH_UPGRADE_URL = "killSwitchUpgradeURL";

	private static final String IS_ATHENANET_USER = "isAthenaNetUser";
	private static final String ATEXT_AUTHENTICATION_PIN_ANDROID = "ATEXT_AUTHENTICATION_PIN_ANDROID";
	
	public STPreferences()
	{
		// Needs the STAppControl singleton to already hold a context; the store is opened against
		// that context.
		super(STAppControl.getInstance().getContext());
	}
	
    /**
     * Reset the application preferences. It clears all the user prefs.
     *
     **/
    public void reset() {  		    	

    	// Only getSettings() and the "directory_preferences" store are wiped. getFlags() (eula
    	// agreements) and the "firstLaunch" store are not touched here, so they survive a reset.
    	final SharedPreferences.Editor e = getSettings().edit();
    	
    	// clear() and commit() run as one edit, so no key from the old session is left behind for
    	// the next user.
    	e.clear();
    	e.commit();
    	
    	//Also clear the directory preferences.
    	SharedPreferences.Editor pLibEditor = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", Activity.MODE_PRIVATE).edit();
    	pLibEditor.clear();
    	pLibEditor.commit();
    	
    }  
    
    /**
     * Sets date of last thread list sync.
     *
     **/
    public void setLastThreadListSyncDate(String lastTimestamp)
    {    	
    	final SharedPreferences.Editor e = getSettings().edit();
    	
    	e.putString(LASTTHREADLISTSYNCDATE, lastTimestamp);
    	
    	// This is the only setter here that uses apply(). The value is visible in memory at once,
    	// but it reaches disk asynchronously, and a process kill right after may lose it.
    	e.apply();
    }
    
   /**
    * Return date of last thread list sync
    *
    **/
   public String getLastThreadListSyncDate()
   {
   		// Every sync-date getter defaults to the Unix epoch in the same string format the server
   		// timestamps use. An absent value therefore reads as "never synced" rather than null.
   		return getSettings().getString(LASTTHREADLISTSYNCDATE, "1970-01-01T00:00:00.000+0000");
   }
   
   public String getLastMessageSyncDate()
   {
   		return getSettings().getString(LASTMESSAGESSYNCDATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last Message sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastMessageSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(LASTMESSAGESSYNCDATE, lastTimestamp);
	   e.commit();
   }
   
   public long getVerifyEmailReminderLastShown()
   {
	   return getSettings().getLong(VERIFY_EMAIL_REMINDER_LAST_SHOWN, 0);
   }
   
   public void setVerifyEmailReminderLastShown(long lastTime)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putLong(VERIFY_EMAIL_REMINDER_LAST_SHOWN, lastTime);
	   e.commit();
   }
   
   /**
    * Return date of last colleague sync
    *
    **/
   public String getLastColleagueSyncDate()
   {
   		return getSettings().getString(LASTCOLLEAGUESSYNCDATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last colleague sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastColleagueSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   e.putString(LASTCOLLEAGUESSYNCDATE, lastTimestamp);
	   e.commit();
   }
   
   
   public String getLastSuggestedColleagueSyncDate()
   {
   		return getSettings().getString(LAST_SUGGESTED_COLLEAGUESSYNCDATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last Suggested Colleague sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastSuggestedColleagueSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   e.putString(LAST_SUGGESTED_COLLEAGUESSYNCDATE, lastTimestamp);
	   e.commit();
   }
   
   /**
    * Return date of last colleague Request sync
    *
    **/
   public String getLastColleagueRequestSyncDate()
   {
   		return getSettings().getString(LAST_COLL_REQUEST_SYNC_DATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last colleague request sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastColleagueRequestSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   e.putString(LAST_COLL_REQUEST_SYNC_DATE, lastTimestamp);
	   e.commit();
   }
   
   /**
    * Return date of last group sync
    *
    **/
   public String getLastGroupSyncDate()
   {
   		return getSettings().getString(LASTGROUPSYNCDATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last group sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastGroupSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   e.putString(LASTGROUPSYNCDATE, lastTimestamp);
	   e.commit();
   }
   
   
   /**
    * Return date of last quick text sync
    *
    **/
   public String getLastQuickTextSyncDate()
   {
   		return getSettings().getString(LAST_QUICK_TEXT_SYNC_DATE, "1970-01-01T00:00:00.000+0000");
   }
   
   /**
    * Sets date of last quick text sync.
    * 
    * @param lastTimestamp the timestamp to set
    */
   public void setLastQuickTextSyncDate(String lastTimestamp)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   e.putString(LAST_QUICK_TEXT_SYNC_DATE, lastTimestamp);
	   e.commit();
   }
   
   /**
    * Returns the last date the busy status was changed. If never set or unparsable, defaults to Date().
    * 
    */
   public Date getLastBusyStatusDate() {
	   // Stored as a formatted string rather than a long, so reading it back goes through the
	   // STMUtil parser.
	   String dateStr = getSettings().getString(LASTBUSYSTATUSDATE, null);
	   // Default is "now". Both a missing entry and a ParseException return the current time, so
	   // callers cannot tell them apart from a real value.
	   Date date = new Date();
	   EPOCLogger.v("Attempting to retrieve lastBusyStatusDate from prefs: " + dateStr);
	   if (dateStr != null) {
		   try{
			   date = STMUtil.parseFullDateTime(dateStr);
			   EPOCLogger.v("Parse succeeded. long date is: " + date.getTime());
			   
		   }
		   catch(ParseException e) {
			   //parse failed
		   }
	   }
	   return date;
   }
   
   /**
    * Sets the last date a change was made to busy status in prefs. 
    * 
    */
   public void setLastBusyStatusDate(Date date) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   String dateStr = STMUtil.formatFullDateTime(date);
	   EPOCLogger.v("Storing lastBusyStatusDate in prefs: " + dateStr);
	   e.putString(LASTBUSYSTATUSDATE,dateStr );
	   e.commit();
   }
   
   /**
    * Returns the registration id for push notifications.
    *
    **/
   public String getNotificationsRegId()
   {
	   return getSettings().getString(NOTIFICATIONS_REG_ID, null);
   }
   
   /**
    * Sets the registration id for push notifications.
    * 
    * @param value the reg id to set
    */
   public void setNotificationsRegId(String value)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(NOTIFICATIONS_REG_ID,value);
	   e.commit();
   }

   /**
    * Returns push notifications state. Default to true if we don't have it yet.
    * 
    * @return true if push notifications are enabled in prefs
    */
   public boolean getNotifState()
   {
	   return getSettings().getBoolean(NOTIFICATIONS_STATE, true);
   }
   
   /**
    * Set notification state.
    * 
    * @param on pass in true if notifications are enabled in prefs
    */
   public void setNotifState(boolean on)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(NOTIFICATIONS_STATE,on);
	   e.commit();
   }
   
   /**
    * Return if user has enabled colleague request notifications. Default to true if we don't have it yet.
    * 
    * @return true if colleague request notifications are enabled in prefs
    */
   public boolean isCommEntColleagueNotifOn() {
	   return getSettings().getBoolean(COMM_ENT_COLLEAGUE_NOTIF_STATE, true);
   }
   
   /**
    * User enabled or disabled colleague request notifications in prefs.
    * @param set
    */
   public void setCommEntColleagueNotifOn(boolean set) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(COMM_ENT_COLLEAGUE_NOTIF_STATE,set);
	   e.commit();
   }
   
   /**
    * Return number of new message Notifications
    *
    **/
   public int getNewMsgNotificationNum()
   {
   		// This counts every id ever added since the last clear, not the stored ids. It can exceed
   		// 5 while the id list never holds more than 5.
   		return getSettings().getInt(NOTIF_NEW_MESSAGE_NUM, 0);
   }
   
   /**
    * Set number of new message Notifications
    *
    **/
   public void setNewMsgNotificationNum(int num)
   {
   		final SharedPreferences.Editor e = getSettings().edit();
   		e.putInt(NOTIF_NEW_MESSAGE_NUM, num);
   		e.commit();
   }
   
   /**
    * Return new message Notifications (ids)
    *
    **/
   public ArrayList<Integer> getNewMsgNotifications()
   {	   
	   ArrayList<Integer> ids = new ArrayList<Integer>();
	   
	   // Ids are stored as a comma-separated string, e.g. "12,15,20". An empty string means no
	   // ids.
	   String savedIds = getSettings().getString(NOTIF_NEW_MESSAGE_IDS, "");
	   
	   // "".split(",") would give one empty token, which would log a parse error. Skipping the
	   // split avoids that.
	   if (!savedIds.isEmpty())
	   {
		   String[] sArray = savedIds.split(",");
		   for (String s : sArray) {
			   try {
				   // A token that is not an integer is logged and dropped, so one bad entry does
				   // not discard the rest.
				   ids.add(Integer.valueOf(s));  
			   } catch (NumberFormatException e) { 
				   EPOCLogger.e("Invalid notification id: "+s);
			   }        
		   }
	   }
	   return ids;
   }
   
   /**
    * Adds an new message Notification.
    *
    **/
   public void addNewMsgNotification(int newNotId)
   {
	   // Wraps the single id so it takes the same trim-and-count path as a batch.
	   ArrayList<Integer> newIds = new ArrayList<Integer>();
	   newIds.add(newNotId);
	   addNewMsgNotifications(newIds);
   }
   
   /**
    * Adds a list of new message Notifications.
    *
    **/
   public void addNewMsgNotifications(ArrayList<Integer> newNotIds)
   {	   
	   // The old ids come first and the new ones are appended after them. The order matters
	   // because trimming keeps the tail.
	   ArrayList<Integer> savedIds = this.getNewMsgNotifications();	  
	   savedIds.addAll(newNotIds);
	   
	   String ids = "";
	   int start = 0;
	   
	   // Only keep track of the latest 5 ids
	   if (savedIds.size() > 5) start = savedIds.size() - 5;
	   
	   // Convert saved ids array to string
	   for(int i = start; i < savedIds.size(); i++)
	   {
		   // The comma goes before every id except the first written. The loop starts at start,
		   // not 0, so the test is against start.
		   ids = ids.concat((i==start?"":",") + String.valueOf(savedIds.get(i)));
	   }
	   
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(NOTIF_NEW_MESSAGE_IDS, ids);
	   e.commit();
	   
	   // The count goes up by the number added, even when trimming dropped some ids. This is a
	   // second commit after the id list, so the two values are written separately.
	   setNewMsgNotificationNum(getNewMsgNotificationNum() + newNotIds.size());
   }
   /**
    * Clear notifications list
    */
   public void clearMsgNotifications() {   
	   final SharedPreferences.Editor e = getSettings().edit();	  
	   // An empty string, not a removed key, so getNewMsgNotifications reads it as "no ids"
	   // through its isEmpty() check.
	   e.putString(NOTIF_NEW_MESSAGE_IDS, ""); //reset 
	   e.putInt(NOTIF_NEW_MESSAGE_NUM, 0);
	   e.commit();
   }
   
   /**
    * Adds pending colleague notifications to the cache.
    *
    **/
   public void addPendingCollNotifications(ArrayList<STColleague> colls) {
	   
	   // A null or empty list changes nothing. The count and the stored slots stay as they were.
	   if (colls == null || colls.isEmpty())
		   return;
	   
	   SharedPreferences pref = getSettings();
	   final SharedPreferences.Editor e = pref.edit();
	   
	   //load the existing pending colleague notifications
	   int prevNumInNotif = pref.getInt(NOTIFS_NUM_COLL, 0);
	   
	   //Only the first 5 new colleagues are stored
	   int size = 0;
	   // At most 5 of the new colleagues get a message slot. The rest still raise the count below.
	   if (colls.size() > 5) {
		   size = 5;
	   } else {
		   size = colls.size();
	   }
	   
	   // Snapshot of slots 0..4 before any new message is put. The new messages are written into
	   // those same slot numbers, and the old ones are shifted after them.
	   String[] prevNotifs = new String[5];  
		   
	   //Load prev notifications from prefs,  they will be used later.
	   for (int i = 0; i < 5; i++) {
		   prevNotifs[i] = pref.getString(NOTIF_KEY_COLL + i, null);
	   }
	   
	   
	   //Iterate, add the actual notifs
	   for (int i = 0; i < size; i++) {
		   String msg = "";
		   
		   STColleague newColl = colls.get(i);
		   // The display name is the first name plus the last name's initial, e.g. "Jane" "Doe"
		   // gives "Jane D". A null or empty last name gives just the first name.
		   String lastName = newColl.getLastName();
		   String nameString = newColl.getFirstName();
		   if (lastName != null && lastName.length() > 0) {
			   nameString += " " + lastName.substring(0, 1);
		   }
			   
		   msg = STAppControl.getInstance().getContext().getString(R.string.is_now_a_colleague, nameString);
		   
		   // The id and name of the first colleague in the list are kept as the "top" pending
		   // colleague, replacing any earlier top.
		   if (i == 0) {
			   e.putInt(NOTIF_KEY_TOPCOLL_ID, newColl.getId());
			   e.putString(NOTIF_KEY_TOPCOLL_NAME, nameString);
		   }
		   e.putString(NOTIF_KEY_COLL + i, msg );
	   }
	   
	   //Shift previous notifications after the new ones, up to 5 in total.
	   if (size < 5) {
		   for (int i = 0; i < 5; i++) {
			   if (i + size >= 5)
				   break;
			   // An old message moves up by size. Example: size = 2 moves old slots 0..2 to 2..4,
			   // and old slots 3 and 4 are dropped. A null old slot passed to putString removes
			   // that key.
			   e.putString(NOTIF_KEY_COLL + (i +size), prevNotifs[i]);
		   }
	   }
	   
	   // Adds the full list size, not the capped size. The count can pass 5, while
	   // getPendingCollNotifs reads at most 5 slots.
	   e.putInt(NOTIFS_NUM_COLL, prevNumInNotif + colls.size());
	   e.commit();
   }

   /**
    * Return cached pending colleague notifications.
    *
    **/
   public ArrayList<String> getPendingCollNotifs() {
	   SharedPreferences pref = getSettings();
	   
	   ArrayList<String> notifs = new ArrayList<String>();
	   
	   int numNotif = pref.getInt(NOTIFS_NUM_COLL, 0);
	   EPOCLogger.v("EPOC_GCM", "STPrefs to start the Colleague numNotifs is: " + numNotif);
	   
	   // The count can exceed the 5 stored slots, so it is capped here. Example: count 8 reads
	   // slots 0..4.
	   int size = numNotif > 5 ? 5 : numNotif;
	      
	   for (int i = 0; i < size; i++) {
		   String notif = pref.getString(NOTIF_KEY_COLL + i, null);
		   // An entry can be null if the count is larger than the number of slots actually
		   // written.
		   notifs.add(notif);
	   }
	   return notifs;
   }
   
   /**
    * Return cached number of pending colleague notifications awaiting loading.
    * 
    * @return int size of the list
    */
   public int getPendingCollNotificationsNum() {
	   return getSettings().getInt(NOTIFS_NUM_COLL, 0);
   }
   
   /**
    * Return cached top pending new colleague id awaiting loading.
    *
    */
   public int getTopPendingCollId() {
	   int collId = getSettings().getInt(NOTIF_KEY_TOPCOLL_ID, 0);
	   EPOCLogger.v("EPOC_GCM", "STPrefs to top Colleagues: " + collId);
	   return collId;
   }
   
   /**
    * Return cached top pending new colleague name awaiting loading.
    *
    */
   public String getTopPendingCollName() {  
	   String collName = getSettings().getString(NOTIF_KEY_TOPCOLL_NAME, "");
	   EPOCLogger.v("EPOC_GCM", "STPrefs to top Colleagues: " + collName);
	   return collName;
   }
   
   /**
    * Clears pending collNotifications from prefs. 
    * 
    **/
   public boolean clearPendingCollNotifs()
   {	   
	   final SharedPreferences.Editor e = getSettings().edit();
	   // Removes the slot keys and resets the count. The top colleague id and name keys are left
	   // in place.
	   for (int i = 0; i <= 5; i++) {
		   e.remove(NOTIF_KEY_COLL + i);
	   }
	   e.putInt(NOTIFS_NUM_COLL, 0);
	   e.commit();
	   // Always returns true, whatever commit() reports.
	   return true;
   }
   
   public long getPinExpiredTime()
   {
   		// The default applies only when no value has been stored.
   		return getSettings().getLong(PIN_EXPIRE_TIME, 5000);
   }
   
   public void setPinExpiredTime(long timeout)
   {
   		final SharedPreferences.Editor e = getSettings().edit();
   		e.putLong(PIN_EXPIRE_TIME, timeout);
   		e.commit();
   }
   
   /**
    * Returns the contact sync state.
    * 
    * @return true if contact sync is enabled in prefs
    */
   public boolean getContSyncState()
   {
	   // False when never set. Use isContSyncDefined to tell "never set" from "turned off".
	   return getSettings().getBoolean(CONTACT_SYNC_STATE, false);
   }
   
   public void setContSyncState(boolean on)
   {
	   SharedPreferences prefs = getSettings();
	   final SharedPreferences.Editor e = prefs.edit();
	   e.putBoolean(CONTACT_SYNC_STATE,on);
	   e.commit();
   }

   public Date getContSyncTimestamp() {
	   SharedPreferences prefs = getSettings();
	   
	   Date contactSyncTimestamp;
	   
	   // A missing timestamp becomes the epoch, Date(0). With the default timeout,
	   // isContSyncExpired then reports expired.
	   if (prefs.contains(CONTACT_SYNC_TIMESTAMP)) {
		   long timestamp = prefs.getLong(CONTACT_SYNC_TIMESTAMP, 0);
		   contactSyncTimestamp = new Date(timestamp);
	   } else {
		   contactSyncTimestamp = new Date(0);
	   }
	    
	   return contactSyncTimestamp;
   }
   
   public void setContSyncTimestampCurrent() {
	   SharedPreferences prefs = getSettings();
	   final SharedPreferences.Editor e = prefs.edit();
	   
	   Date currentDate = new Date();
	   long currentDateInMillis = currentDate.getTime();
	   
	   e.putLong(CONTACT_SYNC_TIMESTAMP, currentDateInMillis);
	   e.commit();
   }

   public boolean isContSyncExpired() {

	   long debugContSyncTimeout = getDebugContSyncTimeout();
	   
	   Date currentDate = new Date();
	   Date contSyncDate = getContSyncTimestamp();
	   
	   //if the timeout has passed since the last contact sync.
	   long currentDateInMillis = currentDate.getTime();
	   long contSyncDateInMillis = contSyncDate.getTime();
	   
	   // Strictly greater than the timeout, so exactly the timeout has not yet expired. A
	   // timestamp later than now gives a negative difference and never expires.
	   if (currentDateInMillis - contSyncDateInMillis > debugContSyncTimeout) {
		  return true;
	   }
	   
	   return false;
   }  
   
   public long getDebugContSyncTimeout()
   {
	   // The default is 30 days: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. Setting a smaller value
	   // shortens the expiry check.
	   return getSettings().getLong(CONTACT_SYNC_TIMEOUT, 2592000000L); // 30 days in milliseconds, default
   }
   
   public void setDebugContSyncTimeout(long millis)
   {
	   SharedPreferences prefs = getSettings();
	   final SharedPreferences.Editor e = prefs.edit();
	   e.putLong(CONTACT_SYNC_TIMEOUT, millis);
	   e.commit();
   }
   
   public boolean getContSyncBannerDismissed()
   {
	   return getSettings().getBoolean(CONTACT_SYNC_BANNER, false);
   }
   
   public void setContSyncBannerDismissed(boolean dismissed)
   {
	   SharedPreferences prefs = getSettings();
	   final SharedPreferences.Editor e = prefs.edit();
	   e.putBoolean(CONTACT_SYNC_BANNER, dismissed);
	   e.commit();
   }

   public boolean isContSyncDefined() {
	   // True once setContSyncState has stored any value, including false.
	   return getSettings().contains(CONTACT_SYNC_STATE);
   }
   
   public boolean optimizeLongPolling()
   {
	   return getSettings().getBoolean(OPTIMIZE_LONG_POLLONG, false);
   }
   
   public void setOptimizeLongPolling(boolean value)
   {
	   SharedPreferences prefs = getSettings();
	   final SharedPreferences.Editor e = prefs.edit();
	   e.putBoolean(OPTIMIZE_LONG_POLLONG, value);
	   e.commit();
   }
   
	public void setAllowedVersions(String value) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putString(ALLOWED_VERSIONS, value);
		e.commit();
	}

	/**
	 * Returns allowed versions.
	 */
	public String getAllowedVersions() {
		return getSettings().getString(ALLOWED_VERSIONS, null);
	}
	
	public void setSoftUpdateVersions(String value) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putString(SOFT_UPDATE_VERSIONS, value);
		e.commit();
	}

	/**
	 * Returns soft update versions.
	 */
	public String getSoftUpdateVersions() {
		return getSettings().getString(SOFT_UPDATE_VERSIONS, null);
	}	
	
	public void setReleaseNotes(String value) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putString(RELEASE_NOTES, value);
		e.commit();
	}

	/**
	 * Returns release notes.
	 */
	public String getReleaseNotesObj() {
		return getSettings().getString(RELEASE_NOTES, null);
	}
	
	public int getUpgradeReminderInterval() {
		// The key is a string literal shared with the setter below. The value is an interval in
		// hours, and 0 when never set.
		return getSettings().getInt("warnIntervalHours", 0);
	}
	
	public void setUpgradeReminderInterval(int intervalInhours) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putInt("warnIntervalHours", intervalInhours);
		e.commit();
	}
	
	public String getKillSwitchUpgradeURL() {
		return getSettings().getString(KILLSWITCH_UPGRADE_URL, null);
	}
	
	public void setKillSwitchUpgradeURL(String url) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putString(KILLSWITCH_UPGRADE_URL, url);
		e.commit();
	}
	
	/**
	 * Sets the last time the reminder to upgrade notification dialog was show, to be shown based on warnIntervalHours to remind about upgrade
	 */
	public void setUpgradeReminderLastShown(long date) {
		final SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putLong(UPGRADE_REMINDER_LAST_SHOWN, date);
		e.commit();
	}
	
	/**
	 * When was the last time the reminder to upgrade notification dialog was show, to be shown based on warnIntervalHours to remind about upgrade
	 */
	public long getUpgradeReminderLastShown() {
		return getSettings().getLong(UPGRADE_REMINDER_LAST_SHOWN, 0);
	}
	
	 /**
     * Returns the current state of app initialization/migration. Default is 0.
     * 
     */
   public int getInitializationState()
   {
	   // 0 when the key is absent, so a fresh install and a reset both start from state 0.
	   return getSettings().getInt(INITIALIZATION_STATE, 0);
   }
   
   /**
    * Stores the current state for initialization.
    * 
    * @param state
    */
   public void setInitializationState(int state)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putInt(INITIALIZATION_STATE, state);
	   e.commit();
   }
   
   /**
    * Returns the "skip" state.
    * 
    */
   public boolean getSkipState()
   {
	   return getSettings().getBoolean(SKIP_STATE, false);
   }
   
   /**
    * Sets the "skip" state.
    * 
    */
   public void setIsSkip(boolean skip)
   {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(SKIP_STATE, skip);
	   e.commit();
   }
   
   public long getLastPinChangedTime() {
	   // A missing value reads as the current time, so a PIN with no stored change date looks
	   // freshly changed.
	   return getSettings().getLong(LAST_PIN_CHANGED_DATE, new Date().getTime());
   }
   
   public void setLastPinChangedTime(long time) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putLong(LAST_PIN_CHANGED_DATE, time);
	   e.commit();
   }
   
   public void setPasscodeExpireAfterDay(int days) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putInt(DAYS_SINCE_PIN_CREATED, days);
	   e.commit();
   }
   
   public String getOldPinhash() {
	   // The key is a literal, not a constant. It must match the setter below exactly.
	   return getSettings().getString("oldpinhash", null);
   }
   
   public void setOldPinhash(String oldPinHash) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString("oldpinhash", oldPinHash);
	   e.commit();
   }
   
   public int getPasscodeExpireAfterDay() {
	   // -1 when never set. That keeps "not configured" apart from any day count a caller stores.
	   return getSettings().getInt(DAYS_SINCE_PIN_CREATED, -1);
   }
   
   /**
    * Gets the quick text db sync state
    * 
    * @return the state
    */
   public int getQuickTextDbState(){
	   return getSettings().getInt(QUICK_TEXT_DB_STATE, 0);
   }
   
   /**
    * Sets the quick text db sync state.
    */
   public void setQuickTextDbState(int m_state){
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putInt(QUICK_TEXT_DB_STATE,m_state);
	   e.commit();
   }
   
   public Uri getAlertSoundUri() {
	   SharedPreferences pref = getSettings();	   
	   Uri uri;
	   
	   //On M and above the system default is only read with write-settings permission.
	   Uri sysuri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(STAppControl.getInstance().getContext()) ? null : RingtoneManager.getActualDefaultRingtoneUri(STAppControl.getInstance().getContext(), RingtoneManager.TYPE_NOTIFICATION);
	   
	   // Three states are stored in one string: empty means never chosen, which falls back to the
	   // system default; "None" means the user chose silence and returns null; anything else is
	   // parsed as a URI.
	   String u = pref.getString(ALERT_SOUND_URI, "");
	   if (u.length() == 0) {
		   // This can be null on M and later without write-settings permission, the same result as
		   // the "None" choice.
		   uri = sysuri;
	   } else {
		   uri = u.equals("None") ? null : Uri.parse(u);
	   }
	   return uri;
   }
   
   public void setAlertSoundUri(Uri uri) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   
	   // A null URI is stored as "None", not removed. That keeps an explicit silent choice apart
	   // from "never chosen", which reads as the system default.
	   String value = "None";
	   
	   if (uri != null) {
		   value = uri.toString();   
	   }
	   e.putString(ALERT_SOUND_URI, value);
	   e.commit();
   }

   public boolean getAlertVibration() {
	   return getSettings().getBoolean(ALERT_VIBRATION, true);
   }
   
   public void setAlertVibration(boolean vibration) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(ALERT_VIBRATION, vibration);
	   e.commit();
   }
   
   public boolean isDebugEncrypt() {
	   // Encryption defaults to on when the debug flag was never set.
	   return getSettings().getBoolean(DEBUGSETS_ENCRYPT, true);
   }
   
   public void setDebugEncryption(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_ENCRYPT, on);
	   e.commit();
   }
   
   public boolean isDebugPhotoEnabled() {
	   return getSettings().getBoolean(DEBUGSETS_PHOTO, true);
   }
   
   public void setDebugPhotoEnabled(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_PHOTO, on);
	   e.commit();
   }
   
   public int getDebugPhotoStorageSize() {
	   // The default applies only when no value has been stored.
	   return getSettings().getInt(DEBUGSETS_PHOTO_STORAGE_SIZE, 1000);
   }
   
   public void setDebugPhotoStorageSize(int size) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putInt(DEBUGSETS_PHOTO_STORAGE_SIZE, size);
	   e.commit();
   }
   
   public String getDebugNpi() {
	   return getSettings().getString(DEBUGSETS_NPI, "");
   }
   
   public void setDebugNpi(String npi) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_NPI, npi);
	   e.commit();
   }
   
   public boolean isDebugInvites() {
	   return getSettings().getBoolean(DEBUGSETS_INVITES, false);
   }
   
   public void setDebugInvite(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_INVITES, on);
	   e.commit();
   }
   
   public boolean isDebugColleagueSyncError() {
	   return getSettings().getBoolean(DEBUGSETS_COLLEAGUE_SYNC_ERROR, false);
   }

   public void setDebugColleagueSyncError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_COLLEAGUE_SYNC_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugColleagueSyncServiceError() {
	   return getSettings().getBoolean(DEBUGSETS_COLLEAGUE_SERVERSIDE_ERROR, false);
   }

   public void setDebugColleagueServiceError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_COLLEAGUE_SERVERSIDE_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugMessagesSyncError() {
	   return getSettings().getBoolean(DEBUGSETS_MESSAGES_SYNC_ERROR, false);
   }

   public void setDebugMessagesSyncError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_MESSAGES_SYNC_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugGroupsSyncError() {
	   return getSettings().getBoolean(DEBUGSETS_GROUPS_SYNC_ERROR, false);
   }

   public void setDebugGroupsSyncError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_GROUPS_SYNC_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugLongPollingSyncError() {
	   return getSettings().getBoolean(DEBUGSETS_LP_SYNC_ERROR, false);
   }

   public void setDebugLongPollingSyncError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_LP_SYNC_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugChangePinDBError() {
	   return getSettings().getBoolean(DEBUGSETS_CHANGE_PIN_DB_ERROR, false);
   }

   public void setDebugChangePinDBError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_CHANGE_PIN_DB_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugLoadingConvDBError() {
	   return getSettings().getBoolean(DEBUGSETS_LOADING_CONV_DB_ERROR, false);
   }

   public void setDebugLoadingConvDBError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_LOADING_CONV_DB_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugLoadingColleagueDBError() {
	   return getSettings().getBoolean(DEBUGSETS_LOADING_COLLEAGUE_DB_ERROR, false);
   }

   public void setDebugLoadingColleagueDBError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_LOADING_COLLEAGUE_DB_ERROR, on);
	   e.commit();
   }
   
   public boolean isDebugLoadingGroupDBError() {
	   return getSettings().getBoolean(DEBUGSETS_LOADING_GROUP_DB_ERROR, false);
   }

   public void setDebugLoadingGroupDBError(boolean on) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putBoolean(DEBUGSETS_LOADING_GROUP_DB_ERROR, on);
	   e.commit();
   }
   
   public String getCustomKillSwitchAppVersion() {
	   // Falls back to the running app version, so a fresh install behaves as if no override was
	   // set.
	   return getSettings().getString(DEBUGSETS_KILLSWITCH_APP_VERSION, STMUtil.getAppVersion());
   }
   
   public void setCustomKillSwitchAppVersion(String ver) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_KILLSWITCH_APP_VERSION, ver);
	   e.commit();
   }
   
   /**
    * Gets the string value of the current env.
    * 
    * @return the string value
    */
   public String getDebugEnv(){
	   // "notset" is the marker for no override stored. Callers compare against this literal.
	   return getSettings().getString(DEBUGSETS_ENVIRON, "notset");
   }
   
   /**
    * Sets the string value of the DebugEnv.
    */
   public void setDebugEnv(String m_env){
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_ENVIRON,m_env);
	   e.commit();
   }
   
   /**
    * Gets the string value of the current aNet env.
    * 
    * @return the string value
    */
   public String getANetDebugEnv(){
	   return getSettings().getString(DEBUGSETS_ANET_ENVIRON, "notset");
   }
   
   /**
    * Sets the string value of the aNet DebugEnv.
    */
   public void setANetDebugEnv(String m_env){
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_ANET_ENVIRON, m_env);
	   e.commit();
   }
   
   /**
    * Gets the string value of the passcode timeout.
    * 
    * @return the string value
    */
   public String getPasscodeInactivityTimeout(){
	   // Stored as a string. "notset" means no timeout was chosen.
	   return getSettings().getString(DEBUGSETS_PASSCODE_TIMEOUT, "notset");
   }
   
   /**
    * Sets the string value of the passcodeTimeout.
    * 
    */
   public void setPasscodeInactivityTimeout(String time){
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_PASSCODE_TIMEOUT, time);
	   e.commit();
   }
   
   public String getANetDebugEnvCustomURL() {
	   return getSettings().getString(DEBUGSETS_ANET_ENVIRON_CUSTOM_URL, "");
   }
   
   public void setANetDebugEnvCustomURL(String customURL) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putString(DEBUGSETS_ANET_ENVIRON_CUSTOM_URL, customURL);
	   e.commit();
   }
   
   public int getDebugLogging() {
	   return getSettings().getInt(DEBUGSETS_LOGGING, 0);
   }
   
   public void setDebugLogging(int logLevel) {
	   final SharedPreferences.Editor e = getSettings().edit();
	   e.putInt(DEBUGSETS_LOGGING, logLevel);
	   e.commit();
   }
	
	public int getPinAttempts() {
		return getSettings().getInt(PIN_ATTEMPTS, 0);
	}

	public void setPinAttempts(int attempts) {
		SharedPreferences prefs = getSettings();
		final SharedPreferences.Editor e = prefs.edit();
		e.putInt(PIN_ATTEMPTS, attempts);
		e.commit();
	}
	
	public boolean getSetupComplete() {
		return getSettings().getBoolean(SETUP_COMPLETE, false);
	}
	
	public void setSetupComplete(boolean complete) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putBoolean(SETUP_COMPLETE, complete);
	    e.commit();
	}
	
	public String getDisplaySpecialty() {
		return getSettings().getString(DISPLAY_SPECIALTY, "");
	}
	
	public void setDisplaySpecialty(String specialty) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putString(DISPLAY_SPECIALTY, specialty);
	    e.commit();
	}
	
	public String getDisplayLocation() {
		return getSettings().getString(DISPLAY_LOCATION, "");
	}
	
	public void setDisplayLocation(String location) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putString(DISPLAY_LOCATION, location);
	    e.commit();
	}
	
	public boolean getRejoinWarningAccepted() {
		return getSettings().getBoolean(REJOIN_WARNING, false);
	}
	
	public void setRejoinWarningAccepted(boolean value) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putBoolean(REJOIN_WARNING, value);
	    e.commit();
	}
	
	public boolean getHasSavedProfile() {
		return getSettings().getBoolean(HAS_SAVED_PROFILE, false);
	}
	
	public void setHasSavedProfile(boolean hasSavedProfile) {
		
		final SharedPreferences.Editor e = getSettings().edit();
		e.putBoolean(HAS_SAVED_PROFILE, hasSavedProfile);
	    e.commit();
	}
	
	/**
	 * Prefs to keep track if password has expired first time.
	 * @param expired
	 */
	public void setPasswordExpiryFirstTime(boolean expired) {
		final SharedPreferences.Editor e = getSettings().edit();
		e.putBoolean(PASSWORD_EXPIRE_FIRST_TIME, expired);
	    e.commit();
	}
	
	/**
	 * Prefs to keep track if password has expired last time.
	 * @param expired
	 */
	public void setPasswordExpiryLastTime(boolean expired) {
		final SharedPreferences.Editor e = getSettings().edit();
		e.putBoolean(PASSWORD_EXPIRE_LAST_TIME, expired);
	    e.commit();
	}
	
	/**
	 * Keep track if we have displayed the password expired state for the first time.
	 */
	public boolean isPasswordExpiredFirstShown() {
		return getSettings().getBoolean(PASSWORD_EXPIRE_FIRST_TIME, false);
	}
	
	/**
	 * Marks the eula with the given id as agreed.
	 */
	public void setNewEulaAgree(String id) {
		// Eula agreements live in getFlags(), not getSettings(). reset() does not clear them, and
		// each eula id is used directly as the key.
		final SharedPreferences.Editor e = getFlags().edit();
		
		// Only ever stored as true. Nothing here clears a single agreement.
		e.putBoolean(id, true);
	    e.commit();
	}
	
	/**
	 * Returns whether the eula with the given id was agreed.
	 */
	public boolean isNewEulaAgree(String id) {	
		
		//A null or "0" id counts as agreed.
		if (id == null || id.equals("0"))
			return true;
		else 
			return getFlags().getBoolean(id, false);
	}
	
	/**
	 * Keep track if we have displayed the password expired state for the last time.
	 */
	public boolean isPasswordExpiredLastShown() {
		return getSettings().getBoolean(PASSWORD_EXPIRE_LAST_TIME, false);
	}
	
	/**
	 * Gets the cached deviceId.
	 */
	public String getDeviceId() {
		return getSettings().getString(DEVICE_ID, null);
	}
	
	/**
	 * Caches the deviceId.
	 */
	public void setDeviceId(String deviceId) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putString(DEVICE_ID, deviceId);
	    e.commit();
	}
	
	/**
	 * True if this is the first time we are launching MessageThreadActivity.
	 */
	public boolean getMsgThreadActivityFirstLaunch() {
		// Defaults to true, so the very first launch reads as first before any value is stored.
		return getSettings().getBoolean(MSG_ACTIVITY_FIRST_LAUNCH, true);
	}
	
	/**
	 * Keep track if msgthreadactiviy was launched.
	 * @param didLaunch
	 */
	public void setMsgThreadActivityFirstLaunch(boolean didLaunch) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putBoolean(MSG_ACTIVITY_FIRST_LAUNCH, didLaunch);
	    e.commit();
	}
	
	public String getUserProfilePicUrl() {
		return getSettings().getString(USER_PROFILE_PIC_URL, null);
	}
	
	public void setUserProfilePicUrl(String value) {
		final SharedPreferences.Editor e = getSettings().edit();
		e.putString(USER_PROFILE_PIC_URL, value);
		e.commit();
	}
	
	public int getCurrentVersion() {
		// -1 when no version was ever stored, so a real version number of 0 or more means one was
		// saved.
		return getSettings().getInt(CURRENT_VERSION, -1);
	}
	
	public void setCurrentVersion(int version) {
		final SharedPreferences.Editor e = getSettings().edit();
	    e.putInt(CURRENT_VERSION, version);
	    e.commit();
	}
	
	protected SharedPreferences getFirstLaunch() {
		 // A separate "firstLaunch" store. reset() does not clear it.
		 return STAppControl.getInstance().getContext().getSharedPreferences("firstLaunch", Activity.MODE_PRIVATE);
	}
	
	/**
	 * Gets the string set of the shown tooltips.
	 * 
	 * @return the string value
	 */
	public String getShownTooltips(){
		return getSettings().getString(SHOWN_TOOLTIPS, null);
	}
	
	/**
	 * Sets the string set of the shown tooltips.
	 */
	public void setShownTooltips(String shownTooltips){
		
		final SharedPreferences.Editor e = getSettings().edit();
		e.putString(SHOWN_TOOLTIPS, shownTooltips);
		e.commit(); 
	}
	
	/**
	 * Check if tooltip has been shown.
	 */
	public boolean isTooltipShown ( String tooltipType ) {
		
		String currentTooltips = this.getShownTooltips();
		
		// The match is a plain substring test. The tooltip constants are wrapped in angle brackets
		// so one tag cannot match inside a longer tag name.
		return currentTooltips != null && currentTooltips.contains(tooltipType);
	}
	
	/**
	 * Set a tooltip as shown
	 */
	public void setTooltipShown ( String tooltipType ) {
		
		String currentTooltips = this.getShownTooltips();
		
		if (currentTooltips == null) {
			currentTooltips = "";
		}
		
		// Appends with no check, so calling this twice stores the tag twice. isTooltipShown is
		// unaffected, since it only tests containment.
		String newTooltips = currentTooltips.concat(tooltipType);
		
		
		this.setShownTooltips(newTooltips);
	}
	
	public void setBadgeCount(int value) {
		SharedPreferences prefs = getSettings();
	    final SharedPreferences.Editor e = prefs.edit();
	    e.putInt(BADGE_COUNT, value);
	    e.commit(); 
	}
	
	public int getBadgeCount() {
		return getSettings().getInt(BADGE_COUNT, 0);
	}
	
	public void setIsProfilePicDownloadNeeded(boolean value) {
		final SharedPreferences.Editor e = getSettings().edit();
		e.putBoolean(IS_PROFILEPIC_DWNLD_NEEDED, value);
		e.commit(); 
	}
	
	public boolean getIsProfilePicDownloadNeeded() {
		// Defaults to true, so a download is treated as needed until a false is stored.
		return getSettings().getBoolean(IS_PROFILEPIC_DWNLD_NEEDED, true);
		
	}
}
