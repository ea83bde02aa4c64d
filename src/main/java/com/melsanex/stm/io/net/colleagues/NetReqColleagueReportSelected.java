/*
 * Sends a reportSelected request under the "/search" module for one directory view, built from the
 * current user's name and token. The reply is not parsed, since processResponse returns null.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqColleagueReportSelected extends NetworkRequest {
	
	protected static final String MODULE_NAME = "/search";
	private String ACTION = "reportSelected";
	private int mDirectoryId;

	public NetReqColleagueReportSelected(int directoryId) {
		super();		
		mDirectoryId = directoryId;
	}

	/**
	 * All values travel in the URL's "data" parameter; viewId is the directory ID as a decimal
	 * string, so 42 becomes "42".
	 */
	@Override
	public URL makeUrl() throws JSONException {
		final STUser loggedInUser = STUser.getCurrentUser();
	    final String user = loggedInUser.getusername();
	    final String token = loggedInUser.gettoken();
		
		JSONObject postDataObj = new JSONObject();
		postDataObj.put("user", user);
		postDataObj.put("token", token);
		postDataObj.put("platform", "15");
		
		postDataObj.put("platformCode", "ATEXT_ANDROID");
		postDataObj.put("viewId", Integer.valueOf(mDirectoryId).toString());
		
		return this.buildCollUrlWithData(ACTION, postDataObj);
	}
	
	/**
	 * Puts dataObj as JSON text into the "data" parameter when it is not null; an EPOCException
	 * from the builder is logged and gives a null URL.
	 */
	protected URL buildCollUrlWithData(String action, JSONObject dataObj)
	  {
	    EPOCURLBuilder urlBuilder = null;
	    URL url = null;

	    try
	    {
	      urlBuilder = URLBuilderWithAction(action);
	      if (dataObj != null) {
	        urlBuilder.setValue(dataObj.toString(), "data");
	      }
	      url = urlBuilder.url();
	    }
	    catch (EPOCException ecomE)
	    {
	      EPOCLogger.e(this.getClass().getName() + ": Cannot build url", ecomE);
	      url = null;
	    }

	    return url;
	  }

	/**
	 * Always returns null, so callers get no parsed result from this request.
	 */
	@Override
	public Object processResponse(String response) {
		return null;
	}
	
	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(4) + MODULE_NAME;
	}

}
