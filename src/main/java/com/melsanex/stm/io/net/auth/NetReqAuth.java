package com.melsanex.stm.io.net.auth;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network request object for handling the basics of the auth module for STM. The getBaseUrl() method builds up the base url from STMUtil and adds the auth specific portion to the url.
 * It also adds the method that builds up the url using getData() which (if exists) adds the data object one more time to the url.
 *
 */
public abstract class NetReqAuth extends NetworkRequest{
	
	/**
	 * All auth requests append this path to the base from STMUtil.getUrl(4).
	 */
	protected final static String MODULE_NAME = "/auth";
	
	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(4) + MODULE_NAME;
	}
	
	/*
	 *  Returns the url with the action and, if provided, the data param
	 */
	protected URL buildAuthUrlWithData(String action, JSONObject data){
		// The result stays null if the builder throws, so callers must handle a null URL.
		URL url = null;
		try {
			EPOCURLBuilder builder = this.URLBuilderWithAction(action);
			// The whole object goes into one "data" parameter, for example data={"a":"b"}.
			if (data != null)
				builder.setValue(data.toString(), "data");
			
			url = builder.url();
			
		} catch (EPOCException e) {
			EPOCLogger.e(this.getClass().getName()+": Cannot build url", e);
		}
		
		return url;
	}
	/*
	 * Returns the url with the action and the data param
	 */

	protected URL buildAuthUrl(String action){
		return buildAuthUrlWithData(action, getData());
	}
	
	/**
	 * Unlike buildAuthUrlWithData, each top-level key becomes its own parameter.
	 */
	protected URL buildPostAuthUrlWithData(String action, JSONObject data){
		URL url = null;
		try {
			EPOCURLBuilder builder = this.URLBuilderWithAction(action);
			if (data != null){
				@SuppressWarnings("rawtypes")
				Iterator keys = data.keys();
				while(keys.hasNext()){
					String key=(String)keys.next();
					builder.setValue(data.getString(key), key);
				}
			}
			
			url = builder.url();
		} catch (EPOCException e) {
			EPOCLogger.e(this.getClass().getName() + ": Cannot build url", e);
		} catch (JSONException e) {
			// A JSONException while reading values also returns null.
			EPOCLogger.e("NetReqAuth", e);
		}
		
		return url;
	}
	
	/*
	 * Returns the url with the action and the data param
	 */
	protected URL buildPostAuthUrl(String action){
		return buildPostAuthUrlWithData(action, getData());
	}
}
