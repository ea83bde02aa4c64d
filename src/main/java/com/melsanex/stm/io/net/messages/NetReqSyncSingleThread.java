/*
 * Fetches message changes for one thread since a given date and passes the reply to the main data
 * manager. The constructor fixes the thread id and basis date, which makeUrl sends as request data
 * and processResponse reuses to tell the data manager which thread the reply belongs to.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSyncSingleThread extends NetReqMessages {

	private int mThreadId;
	private String mNextDeltaBasisDate;
	
	private String ACTION = "getDeltaMessagesForThread";
	
	public NetReqSyncSingleThread(int threadId, String nextDeltaBasisDate) {
		mThreadId = threadId;
		mNextDeltaBasisDate = nextDeltaBasisDate;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		
		putStringData("deltaBasisDate", mNextDeltaBasisDate);
		putIntData("threadId", mThreadId);
		
		return buildMsgUrl(ACTION);
	}

	@Override
	public Object processResponse(String response) {
		
		STDataManager dbManager = STAppControl.getInstance().getDatabase();
		
		Integer messageCount = null;
		// With no database manager the response is ignored and null is returned with no error code
		// set.
		if (null != dbManager) { 
			JSONObject jsonData;
			try {
				jsonData = new JSONObject(response);
				JSONObject data = jsonData.getJSONObject("data");
				// check for error code
				if (data.getInt("errcode") != 0) {
					setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);  
					return null;
				}
				// Stays null when any exception below is caught, so callers get null together with
				// the error code set there.
				messageCount = dbManager.processSingleThreadResponseJSON(jsonData, mThreadId);

	        } catch (JSONException e) {
	        	EPOCLogger.e("NetReqSyncSingleThread", "JSON parsing error while processing response in processResponse()", e);
	        	setAppErrorCode(ERROR_CODE_JSON_FORMAT);
	        } catch (EPOCException e1) {
	            EPOCLogger.e("NetReqSyncSingleThread", "Error parsing single thread response", e1);
	            setAppErrorCode(1);
	        } catch (OutOfMemoryError e) {
	            setAppErrorCode(1);
	        }
			
		}

		return messageCount;
	}

}
