/*
 * Shared base for the passcode requests. It points them at the userprofile module under a base URL
 * from STMUtil, and turns a request's data object into URL values. Subclasses put their data
 * first, then call buildPostPasscodeUrl with an action name.
 */
package com.melsanex.stm.io.net.passcode;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetReqPasscode extends NetworkRequest {

    private static final String MODULE_NAME = "/userprofile";

    @Override
    protected String getBaseUrlString() {
        String baseUrl = STMUtil.getUrl(4);
        baseUrl = baseUrl + MODULE_NAME;

        return baseUrl;
    }
    
    /**
     * Copies every key of data into the builder, reading each value as a string. Any EPOCException
     * or JSONException is logged and yields null instead of a URL. A null data object yields a URL
     * carrying only the action.
     */
    private URL buildPostPasscodeUrlWithData(String action, JSONObject data){
    	URL url = null;
    	EPOCURLBuilder builder = null;
		try {
			 builder = URLBuilderWithAction(action);
			 if(data != null){
				 Iterator<String> keys = data.keys();
				 while(keys.hasNext()){
					 String key = keys.next();
					 String value = data.getString(key);
					 builder.setValue(value, key);
				 }
			 }
			 url = builder.url();
		} catch (EPOCException e) {
			EPOCLogger.e(getClass().getName() + ": Cannot build url", e);
		} catch (JSONException je) {
			EPOCLogger.e("NetReqAuth", je);
		}
		return url;
    }
    
    protected URL buildPostPasscodeUrl(String action){
    	// Reads getData() at call time, so values put after this call are not in the URL.
    	return buildPostPasscodeUrlWithData(action, getData());
    }

}
