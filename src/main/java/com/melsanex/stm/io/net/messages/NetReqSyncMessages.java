/*
 * Pulls every thread and message change since the last stored sync date and writes it to the local
 * database. makeUrl sends the stored date as deltaBasisDate. When the app code is 0,
 * processResponse stores threads and deleted threads in one transaction, advances the stored date
 * to nextDeltaBasisDate and broadcasts "messageThreadDataRefresh". A stored date of
 * 1970-01-01T00:00:00.000+0000 marks an initial sync, which turns on sync logging and sets the
 * broadcast's isIntialSync extra. Failures set an app error code and return null.
 */
package com.melsanex.stm.io.net.messages;

import android.content.Intent;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSyncMessages extends NetReqMessages {

	private final String ACTION 		= "getDeltaThreadsAndMessages";
	private final String PARAM_DELTABASISDATE 	= "deltaBasisDate";
	
	public NetReqSyncMessages() {
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		STPreferences prefs = new STPreferences();
        String lastMessageSyncDate = prefs.getLastMessageSyncDate();
        
        JSONObject data = new JSONObject();
        // The date sent is the nextDeltaBasisDate saved by the previous successful sync.
        data.put(PARAM_DELTABASISDATE, lastMessageSyncDate);
		url = buildMsgUrlWithData(ACTION, data);
		return url;
	}
	
	@Override
	protected boolean enableSyncLogging() {

		STPreferences preferences = STAppControl.getInstance().getPreferenceManager();		
		// Sync logging is on only while the stored date is still the epoch value.
		return preferences.getLastMessageSyncDate().equals("1970-01-01T00:00:00.000+0000");
	}

	@Override
	protected String getSyncType() {
		return "messages";
	}

	/*
	 * {"data":{"nextDeltaBasisDate":"2014-03-11T20:21:32.183+0000","errcode":0,
	 * "threads":[{"participants":[{"hasImage":false,"firstName":"...",
	 * "lastName":"...","userId":...}],"lastMessageSnippet":"..."
	 * ,"lastMessageDate":"2014-03-07T19:22:00.000+0000"
	 * ,"lastMessageRead":true,"createdDate"
	 * :"2014-03-07T19:09:51.000+0000","externalReferenceUid"
	 * :"...","externalReferenceType":"PRIVATE"
	 * ,"threadId":1093}]},"error":null}
	 */
	@Override
	public Object processResponse(String string) {
		STDataManager dbManager = STAppControl.getInstance().getDatabase();
		STPreferences prefManager = STAppControl.getInstance().getPreferenceManager();
		
		// This default of 1 is what gets reported when no database manager is available.
		int errCode = 1;
		Integer preSyncCount = null;
		// The single-pass do/while lets the null-database case break straight to setAppErrorCode.
		do {
			if (dbManager == null) {
				break;
			}
			
			try {
				// A debug preference forces the JSON failure path so error handling can be
				// exercised.
				if (prefManager.isDebugMessagesSyncError()) {
					throw new JSONException("Simulated json exception in messages sync.");
				}
				//parsing
				
				JSONObject json = new JSONObject(string);
				JSONObject data = json.getJSONObject("data");
				
				errCode = toAppCode(data.getInt("errcode"));
				if(errCode == 0) {
					// Read before any database write. A missing date throws before the transaction
					// starts.
					String nextDeltaBasisDate = data.getString("nextDeltaBasisDate");
					JSONArray threads = data.optJSONArray("threads");
					JSONArray deletedThreads = data.optJSONArray("deletedThreads");
					STAppControl.getInstance().logTime("NetReqSyncMessages begin");
					//storing in database
					if (threads != null || deletedThreads != null )
					{ 
						
						dbManager.beginTransaction();
						dbManager.processMessageThreadResponseJSON(json);
						dbManager.endTransaction(true);
						// Must be checked before the stored date is overwritten, or it would
						// always be false.
						boolean isInitialSync = prefManager.getLastMessageSyncDate().equals("1970-01-01T00:00:00.000+0000");

						prefManager.setLastMessageSyncDate(nextDeltaBasisDate);
					
						EPOCLogger.d("SYNC", "Broadcasting message thread refresh update.");
						Intent intentRefreshAlarm = new Intent("messageThreadDataRefresh");
						intentRefreshAlarm.putExtra("isIntialSync", isInitialSync);
						STMUtil.sendBroadcast(intentRefreshAlarm);						
					}
					STAppControl.getInstance().logTime("NetReqSyncMessages end");
					prefManager.setLastMessageSyncDate(nextDeltaBasisDate);
					// A success returns 0 (the app code). Any failure returns null.
					preSyncCount = errCode;
				} else {
					EPOCLogger.e("Message sync failed with server error");
					// The tracking event is sent only for a server-reported error, not for parse
					// or storage failures.
					logInitialChatSyncEvent("InitialChatSync:Fail");
				}
			} catch (JSONException e) {
				EPOCLogger.e("NetReqSyncMessages", "Message sync failed parsing server's response", e);
				errCode = ERROR_CODE_JSON_FORMAT;
			} catch (EPOCException e) {
				EPOCLogger.e("NetReqSyncMessages", "Failed to store messages after sync", e);
				errCode = 65;
			} finally {
				try {
					// If processing threw while the transaction was open, it is ended here with
					// false instead of true.
					if (dbManager.isInTransaction()) {
						dbManager.endTransaction(false);
					}
				} catch (EPOCException e) {
					EPOCLogger.e("NetReqSyncMessages", "Failed to store messages after sync", e);
					errCode = 65;
				}
			}

		} while (false);

		setAppErrorCode(errCode);
		return preSyncCount;
	}
	
	/**
	 * Sends a tracking event with the current user's login mode, when both the user and the mode
	 * are available.
	 */
	private void logInitialChatSyncEvent(String event){
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		
		if(STUser.getCurrentUser() != null && STUser.getCurrentUser().getLoginMode() != null){
			eventData.put("Mode", STUser.getCurrentUser().getLoginMode());
		}
		
		STMUtil.trackAmplitudeEvent(event, eventData);
	}

	
}
