/*
 * Builds auth-module request URLs for NetworkInterface requests, using getQueryParams() as the
 * data source. The base is STMUtil.getUrl(4) plus "/auth", and data is sent either as one
 * serialized "data" parameter or as one parameter per JSON key. A build failure is logged and
 * yields a null URL.
 */
package com.melsanex.stm.io.net.auth;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkInterface;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetReqAuthInterface extends NetworkInterface {
	protected final static String MODULE_NAME = "/auth";

	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(4) + MODULE_NAME;
	}

	/*
	 *  Returns the url with the action and, if provided, the data param
	 */
	protected URL buildAuthUrlWithData(String action, JSONObject data){
		URL url = null;
		try {
			EPOCURLBuilder builder = this.URLBuilderWithAction(action);
			// With null data the URL carries only the action.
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
		return buildAuthUrlWithData(action, getQueryParams());
	}

	/**
	 * Unlike buildAuthUrlWithData, this spreads the JSON so {"a":"1","b":"2"} becomes two
	 * parameters a=1 and b=2.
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
			// On either exception the partly built URL is discarded and null is returned.
			EPOCLogger.e("NetReqAuth", e);
		}

		return url;
	}

	/*
	 * Returns the url with the action and the data param
	 */
	protected URL buildPostAuthUrl(String action){
		return buildPostAuthUrlWithData(action, getQueryParams());
	}
}
