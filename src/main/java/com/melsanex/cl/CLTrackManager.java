/*
 * Sends the app's analytics events through a Mixpanel instance obtained with the EPOC token. The
 * constructor registers device, version, session, timezone, user, creator and connection-type
 * super properties. The trackX helpers turn value/key varargs or a map into a property map, add
 * the view or control, and pass it to track(CLEvent, Map). Under a class-wide lock, that method
 * strips null values, drops an exact repeat of the previous event and stamps a persisted sequence
 * number; at sequence 0 it first emits the appLaunch and appSession events. Session ID and
 * sequence number live in Settings, so resetSessionIDandSeqNumber begins a new numbered session.
 */
package com.melsanex.cl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLEnum;
import com.melsanex.cl.CLConstants.CLEvent;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.logger.EPOCLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CLTrackManager {

    private static final String CONTENT_LIFECYCLE_TAG = "CL";

    /**
     * Values sent as the connectionType super property: currentNetworkStatus picks one, and
     * networkStatus holds the last one registered.
     */
    private final int CL_CONNECT_TYPE_NONE = 0;
    private final int CL_CONNECT_TYPE_WIFI = 1;
    private final int CL_CONNECT_TYPE_MOBILE = 2;
    private final String CL_KEY_CONNECTION_TYPE = "connectionType";
    private int networkStatus;

    /**
     * Static, so every instance in the process shares this one lock. Java monitors are reentrant,
     * which lets track call trackAppLaunch while it already holds the lock.
     */
    private static final Object synchronizeObject = new Object();

    private Context cxt;
    private Settings settings;
    String userId;
    private String deviceID;
    String versionName;
    String platformId;
    private String creatorId = "";
    String epocToken;
    String clBaseUrl;
    private MixpanelAPI mCLLogger;

    // Property names
    private final String APPSESSIONCOUNT_PARM = "appSessionCount";
    private final String ALLSESSIONCOUNT_PARM = "allSessionCount";
    private final String AUTHORIZED_PARM = "cnAuthorized";
    private final String ISVERIFIEDPHYSICIAN_PARM = "cnIsVerifiedPhysician";
    private final String DISCLAIMERVERSION_PARM = "disclaimerTextVersion";
    private final String EULAVERSION_PARM = "eulaTextVersion";
    private final String HASINSTALLEDESSENTIALS_PARM = "hasInstalledEssentials";
    private final String PAIDSUBSCRIPTION_PARM = "paidSubscription";
    private final String ISFIRSTLAUNCH_PARM = "isFirstLaunch";
    
    private final String LASTDISCLAIMERACCEPTED_PARM = "lastDisclaimerAccept";
    private final String LAUNCHFLAG_PARM = "launchFlag";
    private final String OCCUPATIONID_PARM = "occupationId";
    private final String VERIFICATION_PARM = "verification";
    private final String SECONDSSINCEBACKGROUNDED_PARM = "secondsSinceBackgrounded";

    /**
     * Last event and a copy of its properties, taken after nulls are removed but before SeqNum is
     * added. track uses them to skip an identical consecutive event.
     */
    private CLEvent prevEvent = null;
    private Map<String, Object> prevProperty = null;
    
    /**
     * Read only by trackAppLaunch when it builds the appSession event, so setting them takes
     * effect at the next launch event.
     */
    private boolean mIsPaidUser = false;
    private boolean mIsFirstLaunch = false;
    private double mSecondsSinceBackground = 0;

    public CLTrackManager(Context cxt, String deviceID, String versionName, String platformId, String userId, String epocToken, String CLBaseUrl, String creatorId) {
        this.cxt = cxt;
        this.deviceID = deviceID;
        this.versionName = versionName;
        this.platformId = platformId;
        this.epocToken = epocToken;
        this.userId = userId;
        this.creatorId = creatorId;

        this.settings = new Settings(this.cxt);
        setupMixpanelAPI(CLBaseUrl);
    }
    
    /**
     * Delegates first, so the super properties are already registered; the two flags matter only
     * when trackAppLaunch later builds appSession.
     */
    public CLTrackManager(Context cxt, String deviceID, String versionName, String platformId, String userId, String epocToken, String CLBaseUrl, String creatorId, boolean isPaidUser, boolean isFirstLaunch) {
    	this(cxt, deviceID, versionName, platformId, userId, epocToken, CLBaseUrl, creatorId);
    	mIsPaidUser = isPaidUser;
    	mIsFirstLaunch = isFirstLaunch;
    }

    public void setIsPaidUser(boolean isPaidUser) {
    	this.mIsPaidUser = isPaidUser;
    }
    
    public void setSecondsSinceBackgrounded(double secondsSinceBackground) {
    	this.mSecondsSinceBackground = secondsSinceBackground;
    }
    
    /**
     * Stores the base URL and registers the initial super properties in one locked block. It also
     * caches networkStatus, so checkAndRegisterNetworkStatus re-registers only when the connection
     * changes.
     */
    private void setupMixpanelAPI(String CLBaseUrl) {
        synchronized (synchronizeObject) {
            this.clBaseUrl = CLBaseUrl;
            mCLLogger = MixpanelAPI.getInstance(cxt, epocToken);

            //Super properties
            String SessionID = settings.getCLSessionID();
            String timezone = getTimezone();
            networkStatus = currentNetworkStatus();
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceId", deviceID);
                props.put("Version", versionName);
                props.put("ApplicationId", platformId);
                props.put("SessionID", SessionID);
                props.put("eventTimezone", timezone);
                props.put("Userid", userId);
                props.put("connectionType", networkStatus);
                props.put("_pId", creatorId);
                mCLLogger.registerSuperProperties(props);
                EPOCLogger.d(CONTENT_LIFECYCLE_TAG, "SuperProperties: " + props.toString());
            } catch (JSONException e) {
                EPOCLogger.e(CONTENT_LIFECYCLE_TAG, "CLTrack: JSONException", e);
            }
        }
    }
    
    public String getClBaseUrl() {
        return clBaseUrl;
    }

    public void updateProxyUrl (String newUrl) {
    }

    /**
     * Formats the current UTC offset as sign, two-digit hours, colon, minutes. For UTC+5:30 the
     * offset is 19800 seconds, which gives 5 hours and 30 minutes, so the result is "+05:30";
     * UTC-8 gives "-08:00".
     */
    public static String getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        long t = new Date().getTime();
        int offsetFromUtc = tz.getOffset(t)/1000; //Returns milliseconds
        // Only a positive offset gets "+", so an offset of zero yields "-00:00".
        String signal = (offsetFromUtc > 0)? "+":"-";
        int offsetHours = Math.abs(offsetFromUtc) / 3600;
        // Seconds left after whole hours, converted to minutes: 19800 % 3600 = 1800, and 1800 / 60
        // = 30.
        int offsetMins = Math.abs(offsetFromUtc) % 3600 / 60;
        String hours = offsetHours + "";
        String mins = offsetMins + "";
        if (offsetHours < 10) {
            hours = '0' + hours;
        }
        // Only zero minutes are padded; any other minute value is used as computed.
        if (offsetMins == 0) {
            mins = "00";
        }
        return signal+hours+":"+mins;
    }

    /**
     * Varargs come as value, key, value, key... "view" and "control" are put after the conversion,
     * so they override any pair with the same key.
     */
    public void trackSelectedControl(CLConstants.CLView view, CLConstants.CLControl control, Object... propertyValueAndKeys) {
        Map<String, Object> properties = varargsToMap(propertyValueAndKeys);
        properties.put("view", view);
        properties.put("control", control);
        track(CLConstants.CLEvent.selected, properties);
    }

    public void trackSelected(CLConstants.CLView view, Object... propertyValueAndKeys) {
        Map<String, Object> properties = varargsToMap(propertyValueAndKeys);
        properties.put("view", view);
        track(CLConstants.CLEvent.selected, properties);
    }

    public void trackViewAppeared(CLConstants.CLView view, Object... propertyValueAndKeys) {
        Map<String, Object> properties = varargsToMap(propertyValueAndKeys);
        properties.put("view", view);
        track(CLConstants.CLEvent.viewAppeared, properties);
    }

    public void trackViewDisappeared(CLConstants.CLView view, Object... propertyValueAndKeys) {
        Map<String, Object> properties = varargsToMap(propertyValueAndKeys);
        properties.put("view", view);
        track(CLConstants.CLEvent.viewDisappeared, properties);
    }

    /**
     * Writes into the caller's map. track then removes null entries from it and adds SeqNum, so
     * the map is changed after the call.
     */
    public void trackSelectedControl(CLView view, CLControl control, Map<String, Object> properties) {
        properties.put("view", view);
        properties.put("control", control);
        track(CLConstants.CLEvent.selected, properties);
    }

    public void trackSelected(CLView view, Map<String, Object> properties) {
        properties.put("view", view);
        track(CLConstants.CLEvent.selected, properties);
    }

    public void trackSearch(CLView view, Map<String, Object> properties) {
        properties.put("view", view);
        track(CLConstants.CLEvent.search, properties);
    }

    public void trackViewAppeared(CLView view, Map<String, Object> properties) {
        properties.put("view", view);
        track(CLConstants.CLEvent.viewAppeared, properties);
    }

    /**
     * Sends two events back to back: appLaunch with device details and SeqNum 0, then appSession
     * on the same map extended with session counts and fixed placeholder values. track calls it
     * while holding the lock whenever the stored sequence number is 0.
     */
    public void trackAppLaunch() {
        String deviceMachine = Build.MODEL;
        String deviceModel = Build.PRODUCT;
        String systemVers = Build.VERSION.RELEASE;
        String deviceManu = Build.MANUFACTURER;
        Map<String, Object> appLaunchProperty = new HashMap<String, Object>();
        appLaunchProperty.put("deviceMachine", deviceMachine);
        appLaunchProperty.put("deviceModel", deviceModel);
        appLaunchProperty.put("deviceSystemName", "Android");
        appLaunchProperty.put("deviceSystemVersion", systemVers);
        appLaunchProperty.put("deviceManufacturer", deviceManu);
        appLaunchProperty.put("CreatorID", creatorId);
        appLaunchProperty.put("SeqNum", 0);
        appLaunchProperty.put("SessionID", settings.getCLSessionID());
        
        EPOCLogger.v(String.format("CLTrackManager: %s %s", CLEvent.appLaunch, appLaunchProperty));
        // Failures while tracking are logged and swallowed, so the appSession event is still
        // attempted.
        try {
            synchronized (synchronizeObject) {
                mCLLogger.track(CLEvent.appLaunch.code().toString(), new JSONObject(appLaunchProperty));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                EPOCLogger.d(e.getMessage());
            }
            EPOCLogger.e(e);
        }
        
        // Reuses the map already sent, so appSession carries every appLaunch field, including
        // SeqNum 0.
        appLaunchProperty.put(APPSESSIONCOUNT_PARM, settings.getAppSessionCount());
        appLaunchProperty.put(ALLSESSIONCOUNT_PARM, settings.getAllSessionCount());
        appLaunchProperty.put(AUTHORIZED_PARM, "");
        appLaunchProperty.put(ISVERIFIEDPHYSICIAN_PARM, "");
        appLaunchProperty.put(DISCLAIMERVERSION_PARM, 0);
        appLaunchProperty.put(EULAVERSION_PARM, 0);
        appLaunchProperty.put(HASINSTALLEDESSENTIALS_PARM, "Yes");
        
        // These flags are sent as "Yes"/"No" strings, not booleans.
        appLaunchProperty.put(PAIDSUBSCRIPTION_PARM, mIsPaidUser ? "Yes" : "No");
        appLaunchProperty.put(ISFIRSTLAUNCH_PARM, mIsFirstLaunch ? "Yes" : "No");
        
        appLaunchProperty.put(LASTDISCLAIMERACCEPTED_PARM, "");
        appLaunchProperty.put(LAUNCHFLAG_PARM, "Yes");
        appLaunchProperty.put(OCCUPATIONID_PARM, 0);
        appLaunchProperty.put(VERIFICATION_PARM, "");
        
        appLaunchProperty.put(SECONDSSINCEBACKGROUNDED_PARM, mSecondsSinceBackground);
        
        EPOCLogger.v(String.format("CLTrackManager: %s %s", CLEvent.appSession, appLaunchProperty));
        try {
            synchronized (synchronizeObject) {
                mCLLogger.track(CLEvent.appSession.code().toString(), new JSONObject(appLaunchProperty));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                EPOCLogger.d(e.getMessage());
            }
            EPOCLogger.e(e);
        }
    }

    /**
     * Uses the same value/key order as varargsToMap; an odd count sends the event with no extra
     * properties.
     */
    public void track(CLEvent event, Object... propertyValueAndKeys) {
        Map<String, Object> properties = varargsToMap(propertyValueAndKeys);
        track(event, properties);
    }

    public void track(CLEvent event, Map<String, Object> properties){
        synchronized (synchronizeObject) {
            // Updated on every call, even when the event is later dropped as a duplicate.
            settings.setSessionEndTime(System.currentTimeMillis());

            if (properties.containsValue(null)) {
                EPOCLogger.e(String.format("CLTrackManager: null property detected: %s", properties));
                ArrayList<String> invalidKeys = new ArrayList<String>();
                // Keys are collected first and removed afterwards, because removing while
                // iterating keySet would throw ConcurrentModificationException.
                for (String key : properties.keySet())
                    if (properties.get(key) == null) invalidKeys.add(key);
                for (String key : invalidKeys) properties.remove(key);
            }
            // Prevent the same last event from being logged twice (if it has the same properties)
            if (event == prevEvent && prevProperty != null && properties.equals(prevProperty)) {
                EPOCLogger.e(String.format("Already queued a suspiciously similar event " + event.toString() + " with properties %s", properties));
                return;
            }
            // The copy is taken before SeqNum is added, so calls with equal properties still
            // compare equal even though their sequence numbers differ. A copy is needed because
            // properties is mutated below.
            prevEvent = event;
            prevProperty = new HashMap<String, Object>(properties);

            // Sequence 0 means a fresh session: trackAppLaunch sends appLaunch and appSession,
            // both with SeqNum 0, then this event gets 1. For example, the first track after a
            // reset sends 0, 0, then 1, and stores 2.
            int SeqNum = settings.getCLSeqNum();

            if (SeqNum == 0) {
                trackAppLaunch();
                settings.setCLSeqNum(1);
                SeqNum = 1;
            }

            settings.setCLSeqNum(SeqNum + 1);

            properties.put("SeqNum", SeqNum);

            EPOCLogger.d(CONTENT_LIFECYCLE_TAG, String.format("CLTrackManager: %s %s", event, properties));

            //Just in case there are some enum left
            replaceCLEnumWithCode(properties, "view");
            replaceCLEnumWithCode(properties, "control");
            replaceCLEnumWithCode(properties, "service");
            replaceCLEnumWithCode(properties, "syncSchedule");

            // Re-registers connectionType before sending if the connection changed since the last
            // check, so this event carries the current value.
            checkAndRegisterNetworkStatus();
            mCLLogger.track(event.code().toString(), new JSONObject(properties));
        }
    }

    /**
     * Replaces a CLEnum value under the key with its code(); missing keys, null values and other
     * types are left as they are.
     */
    private void replaceCLEnumWithCode (Map<String, Object> properties, String key) {
        Object value = properties.get(key);
        if (value != null && value instanceof CLEnum) {
            properties.put(key, ((CLEnum)value).code());
        }
    }

    /**
     * Registers only the Userid super property; the other super properties already registered are
     * kept.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        JSONObject props = new JSONObject();
        try {
            props.put("Userid", this.userId);
            mCLLogger.registerSuperProperties(props);
            EPOCLogger.d(CONTENT_LIFECYCLE_TAG, "SuperProperties: " + props.toString());
        } catch (JSONException e) {
            EPOCLogger.e(CONTENT_LIFECYCLE_TAG, "CLTrack: JSONException", e);
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceID = deviceId;
        JSONObject props = new JSONObject();
        try {
            props.put("DeviceId", this.deviceID);
            mCLLogger.registerSuperProperties(props);
            EPOCLogger.d(CONTENT_LIFECYCLE_TAG, "SuperProperties: " + props.toString());
        } catch (JSONException e) {
            EPOCLogger.e(CONTENT_LIFECYCLE_TAG, "CLTrack: JSONException", e);
        }
    }

    /**
     * Starts a new session with a fresh random UUID, sets the last-active time to now, and resets
     * the sequence to 0 so the next track call emits the launch events first.
     */
    public void resetSessionIDandSeqNumber() {
        String SessionID = UUID.randomUUID().toString();
        settings.setCLSessionID(SessionID);
        settings.setCLSeqNum(0);
        settings.setCLLastActiveTime(System.currentTimeMillis());
        JSONObject props = new JSONObject();
        try {
            props.put("SessionID", SessionID);
            synchronized (synchronizeObject) {
                mCLLogger.registerSuperProperties(props);
            }
        } catch (JSONException e) {
            EPOCLogger.e(CONTENT_LIFECYCLE_TAG, "CLTrack: JSONException", e);
        }
        EPOCLogger.d(CONTENT_LIFECYCLE_TAG, "CLTrackManager: sessionID is reset to " + SessionID);
    }

    /**
     * Asks Mixpanel to send its queued events now, under the shared lock.
     */
    public void flush() {
        synchronized (synchronizeObject) {
            mCLLogger.flush();
        }
    }

    public void setSuperProperties(JSONObject props) {
        synchronized (synchronizeObject) {
            mCLLogger.registerSuperProperties(props);
        }
    }

    /**
     * Public wrapper so callers can build a map for the Map-based overloads.
     */
    public Map<String, Object> mapFromObjectsAndKeys(Object... propertyValueAndKeys) {
        return varargsToMap(propertyValueAndKeys);
    }

    /**
     * Elements alternate value then key, so ("iPad", "device") maps "device" to "iPad". Keys must
     * be Strings or the cast throws ClassCastException, and a duplicate key keeps the later value.
     * With an odd count, nothing is added and an empty map is returned after the elements are
     * logged.
     */
    private Map<String, Object> varargsToMap(Object[] propertyValueAndKeys) {
        Map<String, Object> properties = new HashMap<String, Object>(propertyValueAndKeys.length/2);
        if (propertyValueAndKeys.length%2 == 0) {
            for (int i = 0; i < propertyValueAndKeys.length; i += 2) {
                properties.put((String) propertyValueAndKeys[i + 1], propertyValueAndKeys[i]);
            }
            return properties;
        } else {
            // Builds one %s per element, putting ", " between a value and its key and " | "
            // between pairs; three elements give "%s, %s | %s".
            StringBuilder f = new StringBuilder("CLTrackManager: Un-matching value/key pairs - ");
            int c = 0;
            for (Object o : propertyValueAndKeys) {
                if (c++ > 0) {
                    f.append((c%2 == 0)? ", " : " | ");
                }
                f.append("%s");
            }
            EPOCLogger.e(String.format(f.toString(), propertyValueAndKeys));
            return properties;
        }
    }

    /**
     * Returns 0 when no network is connected, 1 for Wi-Fi, and 2 for any other connected type.
     */
    private int currentNetworkStatus () {
        ConnectivityManager connectivityManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        int currentConnection;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            currentConnection = CL_CONNECT_TYPE_WIFI;
            if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) currentConnection = CL_CONNECT_TYPE_MOBILE;
        } else {
            currentConnection = CL_CONNECT_TYPE_NONE;
        }
        return currentConnection;
    }

    /**
     * Registers connectionType only when it differs from the cached value, which avoids a
     * super-property write on every event.
     */
    private void checkAndRegisterNetworkStatus () {
        int currentConnection = currentNetworkStatus();
        if (currentConnection != networkStatus) {
            networkStatus = currentConnection;
            JSONObject props = new JSONObject();
            try {
                props.put(CL_KEY_CONNECTION_TYPE, networkStatus);
                synchronized (synchronizeObject) {
                    mCLLogger.registerSuperProperties(props);
                }
            } catch (JSONException e) {
                EPOCLogger.e(CONTENT_LIFECYCLE_TAG, "CLTrack: JSONException", e);
            }
        }
    }


}
