/*
 * Base for colleague requests. It fixes the base URL to the "/colleague" module, builds action
 * URLs whose JSON payload travels in the "data" parameter, and translates server error codes to
 * app codes through ErrorCode.Colleague.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONObject;

public abstract class NetReqColleagues extends NetworkRequest {

	protected static final String MODULE_NAME = "/colleague";

	@Override
	protected String getBaseUrlString() {
        return STMUtil.getUrl(4) + MODULE_NAME;
    }
	
	/**
	 * A null dataObj gives a URL without a data parameter; a builder EPOCException is logged and
	 * returns null.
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
	
	// Network Methods
	protected URL buildCollUrl(String action)
    {
		return buildCollUrlWithData(action, getData());
    }
	
	public int toAppCode(int errorCode) {
		return ErrorCode.Colleague.toAppCode(errorCode);
	}
	
	/**
	 * Stores the mapped app code as the request's error but returns the raw server code, so
	 * callers comparing the return value see server codes.
	 */
	@Override
	public int getErrorCode(String response) {
		int errorCode = super.getErrorCode(response);
		final int appCode = toAppCode(errorCode);
		setAppErrorCode(appCode);
		return errorCode;
	}
}
