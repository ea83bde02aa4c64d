/*
 * Returns a device identifier, read first from the "Settings" preferences through
 * EPOCPreferenceManager and, when none is stored, requested from a server whose base URL each
 * subclass supplies. getDeviceIdFromServer builds the query with getDeviceIdRequestURL, sends it
 * synchronously, and passes the body to processResponse to extract the GUID. The class also
 * receives activity lifecycle changes. Through two static fields shared by every instance, it
 * decides when the app has been in the background long enough to need a new session ID.
 */
package com.melsanex.epocdevice;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.melsanex.epocdevice.net.EPOCNetConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.epocweb.EPOCWebServiceInvocation;
import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 
  * Obtains and caches the device identity from the server and tracks 
  * activity lifecycle changes to start new sessions.
  */
public abstract  class EPOCDeviceManager implements ActivityStateChangeMonitor {

	/**
	 * Time of the pause that left no activity resumed; reset to 0 on the next RESUME that finds
	 * counter at 0. Being static, it and counter are shared by every instance and every activity
	 * reporting to any of them.
	 */
	private static	long startTime = 0L;
	/**
	 * Resumed activities minus paused ones. It is raised on RESUME and lowered on PAUSE, and a
	 * RESUME that finds it at 0 means the app is returning to the foreground.
	 */
	private static  int counter = 0;
	
	/**
	 * Query parameter names sent with the identity request; ACTION_VALUE alone is a parameter
	 * value, sent under EPOCNetConstants.ACTION_PARM.
	 */
	private final static String ACTION_VALUE = "getdeviceidentityid";
	private static final String DEVICE_MODEL = "device_model";
	private static final String SERIAL_NUMBER = "serial_number";
	private static final String MAC_ADDRESS = "mac_address";
	private static final String DEVICE_ID = "device_id";
    
    /**
     * Returns the stored ID when present; otherwise it fetches one and stores it. If the server
     * yields null, null is stored and returned, so the next call asks the server again. Throws
     * EPOCException for a null context or when fetching throws.
     */
    public String getDeviceId(Context ctx) throws EPOCException {	  

    	if (ctx == null) {
    		EPOCLogger.e("Null Context");
    		throw new EPOCException(null, "Null Context", 0, EPOCDeviceManager.class.getName(), "getDeviceId");
    	}
    	
    	EPOCPreferenceManager prefMgr = new EPOCPreferenceManager(ctx);
    	String guid = prefMgr.getDeviceId();
    	
    	// check to see if the getDeviceId already exists in the EPOCPreferenceManager 
    	if (guid == null) {
    		// if not try to fetch one from the server
    		guid = this.getDeviceIdFromServer(ctx);
    		
    		// store it for later 
    		prefMgr.setDeviceId(guid);
    	}
    	    	
    	return guid;
    }

    /**
     * Clears the stored ID so the next getDeviceId call goes back to the server.
     */
    public void resetDeviceId(Context ctx) {
    	EPOCPreferenceManager prefMgr = new EPOCPreferenceManager(ctx);
    	prefMgr.setDeviceId(null);
    }
    
    /**
     * A request that reports failure returns null without throwing; a null URL or an unparseable
     * body throws instead.
     */
    private String getDeviceIdFromServer(Context ctx) throws EPOCException {
		URL url = this.getDeviceIdRequestURL(ctx);

		if (url == null) {
			throw new EPOCException(null, "Null DeviceID request URL", 0, EPOCDeviceManager.class.getName(), "getDeviceIdFromServer");
		}
		
		EPOCWebServiceInvocation invocation = EPOCWebServiceInvocation.invocationWithURL(url);
		String response = null;
		
		String guid = null;
		if (invocation.makeSynchronousRequest()) {
			response = invocation.responseString();
			
			EPOCLogger.d(response);
			
			guid = this.processResponse(response);
		}
		return guid;
    }
    
    private URL getDeviceIdRequestURL(Context ctx) {
    	String url = this.baseURLString();
		
    	String model = Build.MODEL;
    	String devId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    	// A fresh random UUID is sent as the serial number, so it differs on every request.
    	String serialNumber = UUID.randomUUID().toString();
    	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    	// Stays null when the Wi-Fi service or its connection info is unavailable.
    	String macAddress = null;

    	if (wifiManager != null) {
    	  WifiInfo wInfo = wifiManager.getConnectionInfo();
    	  if (wInfo != null){
    		  macAddress = wInfo.getMacAddress();
    	  }
    	}

    	// constructing the URL 
		EPOCURLBuilder urlBuilder = EPOCURLBuilder.builderWithBase(url);
		// setValue takes the value first and the parameter name second.
		urlBuilder.setValue(ACTION_VALUE, EPOCNetConstants.ACTION_PARM);
		urlBuilder.setValue(EPOCNetConstants.DATATYPE_JSON_VALUE, EPOCNetConstants.DATATYPE_PARM);
		urlBuilder.setValue(model, DEVICE_MODEL);
		urlBuilder.setValue(devId, DEVICE_ID);
		urlBuilder.setValue(serialNumber, SERIAL_NUMBER);
		urlBuilder.setValue(macAddress, MAC_ADDRESS);

		EPOCLogger.d("Get deviceId request - " + urlBuilder.urlString());

		return urlBuilder.url();
    }


    private String processResponse(String response) throws EPOCException {
		if (response == null) {
			throw new EPOCException(null, "Null response", 0, EPOCDeviceManager.class.getName(), "processResponse");
		}

		try {
			JSONObject parentJson = new JSONObject(response);
			JSONObject resultJson = parentJson.getJSONObject("data");
			// Expects a body like {"data":{"errcode":0,"GUID":"..."}}. A missing data, errcode or
			// GUID key throws JSONException, rethrown as EPOCJSONException, while a non-zero
			// errcode or an empty GUID falls through to return null.
			if (resultJson.getInt("errcode") == 0) {
				String deviceId = resultJson.getString("GUID");
				if (deviceId != null && deviceId.length() > 0) { 
					return deviceId;
				}
			}
		} catch (JSONException exp) {
			throw new EPOCJSONException(exp, 0, this.getClass().getName(), "processResponse");
		}
		return null;
	}
    
    /**
     * Base URL that the identity request parameters are appended to; each subclass supplies it.
     */
    protected abstract String baseURLString();

	@Override
	public void stateHasChangedTo(Context ctx, STATE theState) {
		EPOCPreferenceManager prefMgr = new EPOCPreferenceManager(ctx);

        String sessionID = null;
        
        // Example: on the first RESUME, counter and startTime are both 0, so the gap exceeds 10 s,
        // a session ID is stored and counter becomes 1. A PAUSE drops counter to 0 and records the
        // time. A RESUME 12 s later stores a new ID, while one 5 s later keeps the old one, and
        // either way startTime goes back to 0.
        switch(theState){
        	case PAUSE:
        	    counter--;
        	    // Testing <= 0 rather than == 0 means a PAUSE without a matching RESUME, which
        	    // drives counter negative, still records the time.
        	    if (counter <= 0){
        		  startTime = System.currentTimeMillis();
        	    }
        	  break;
        	case RESUME:
        		if(counter == 0){ 
        		  long endTime = System.currentTimeMillis();
        		  
        		  // start a new session if the app was in the background for more than 10 seconds
        		  if((endTime - startTime) > 10000L){
        		    sessionID = UUID.randomUUID().toString();
        	        prefMgr.setSessionId(sessionID);
        		  }
        		  startTime = 0;
        		}
        		counter++;
      	  	break;
        	// CREATE and DESTROY change nothing; any other STATE value throws
        	// UnsupportedOperationException.
        	case CREATE:
        		
        	 	break;
        	case DESTROY:
        		
          	break;
          
        	default:
        		throw (new UnsupportedOperationException("Activity State not supported"));
        }
        
	}
	
}
