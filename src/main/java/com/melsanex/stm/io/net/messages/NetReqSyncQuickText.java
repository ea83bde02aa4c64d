/*
 * Asks the server for quick-text changes and imports the reply into the reply database. makeUrl
 * picks the delta basis date from the stored quick-text database state, and processResponse
 * applies the returned records inside one transaction. After a commit it stores the server's
 * nextDeltaBasisDate, which state 4 reads back as the start point of the next request.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STReplyDbManager;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSyncQuickText extends NetReqMessages {
	
	private static final String ACTION = "getDeltaQuickText";
	private static final String PARAM_DELTABASISDATE = "deltaBasisDate";

	@Override
	public URL makeUrl() throws JSONException {
		// logic to determine what sync date should be
		STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
		// State 2 requests everything since the epoch and state 4 requests changes since the last
		// stored sync date; any other state leaves the date null.
		int QTState = prefs.getQuickTextDbState();
		
		String nexDeltaBasisDate = null;
		if (QTState == 2) {
			// full sync from the epoch
			nexDeltaBasisDate = "1970-01-01T00:00:00.000+0000";
		} else if (QTState == 4) {
			// delta since the last successful sync
			nexDeltaBasisDate = prefs.getLastQuickTextSyncDate(); 
		}
		// With no basis date no parameter is set and null is returned instead of a URL; state 4
		// with no stored date also ends here.
		if (null!=nexDeltaBasisDate) {
			putStringData(PARAM_DELTABASISDATE, nexDeltaBasisDate );
			return buildMsgUrl(ACTION);
		}
		return null;
	}

	@Override
	public Object processResponse(String response) {
		
		
		// A non-zero server code is mapped to an app error code, and null is returned before the
		// database is touched.
		int errCode = getErrorCode(response);
        if (errCode != 0) {
            int appErrCode = ErrorCode.Message.toAppCode(errCode);
            setAppErrorCode(appErrCode);
            return null;
        }
        Integer insertCount = null;
        STReplyDbManager replyDb = STAppControl.getInstance().getReplyDatabase();
        JSONObject obj = null;
		try {
			obj = new JSONObject(response);
			
			JSONObject data = obj.getJSONObject("data");
			
	        JSONArray quickTextArr = data.optJSONArray("quickText");
	        JSONArray deleteQuickTextArr = data.optJSONArray("deletedQuickText");
	        // Returning here skips the transaction, and the finally block's isInTransaction check
	        // keeps it from ending a transaction never begun.
	        if (null == quickTextArr && null == deleteQuickTextArr) {
	            return null;  // nothing to import
	    	}
	        
        	replyDb.beginTransaction();

    		int inserts = replyDb.processQuickTextResponseJSON(obj);
    		
    		// Commits only after processing succeeded; if processQuickTextResponseJSON throws, the
    		// finally block rolls back with endTransaction(false).
    		replyDb.endTransaction(true);
    		
    		// lastly store the last successful sync datetime;
    		String nextDeltaBasisDate = data.getString("nextDeltaBasisDate");
    		STAppControl appControl = STAppControl.getInstance();
            STPreferences pref = appControl.getPreferenceManager();
    		pref.setLastQuickTextSyncDate(nextDeltaBasisDate);
    		insertCount = Integer.valueOf(inserts);
    		
    		
		} catch (JSONException e) {
			// Caught exceptions are only logged, so the caller gets null and no app error code is
			// set.
			EPOCLogger.e("NetReqSyncQuickText", "JSON exception during quick text sync", e);
		} catch (EPOCException e) {
			EPOCLogger.e("NetReqSyncQuickText", "EPOCException exception during quick text sync", e);
		} finally {
			if (replyDb.isInTransaction()) {
				try {
					replyDb.endTransaction(false);
				} catch (EPOCException e) {
					EPOCLogger.e("NetReqSyncQuickText", "EPOCException exception during quick text sync...", e);
				}
			}
		}
		
		return insertCount;
	}

}
