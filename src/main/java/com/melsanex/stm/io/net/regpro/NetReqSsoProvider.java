/*
 * Fetches the list of single sign-on providers and turns each entry of the response's ssoProviders
 * array into a Response holding its name, sign-on URL, token URL, per-provider error fields and
 * the sendOktaIDP flag. makeUrl builds the request from the action pair alone, then
 * processResponse parses the reply and sets the app error code once at the end from a local value.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSsoProvider extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "getSsoProviders";

	@Override
	public URL makeUrl() throws JSONException {
		return buildRegproUrl(ACTION, SUB_ACTION);
	}

	@Override
	public Object processResponse(String content) {
		ArrayList<Response> toReturn = null;
		// Stays 76 unless a non-empty provider list is parsed, so a server error, an empty list or
		// a JSON failure all report 76 with a null result.
		int appErrorCode = 76;

		if (content != null) {
			try {
				JSONObject jObj = new JSONObject(content);
				JSONObject data = jObj.getJSONObject("data");
				int errorCode = data.getInt("errcode");

				if (errorCode != 0) {
					// Errors are read but not evaluated
					data.getJSONArray("errors");
				} else {
					JSONArray ssoProviders = data.getJSONArray("ssoProviders");

					if (ssoProviders != null && ssoProviders.length() > 0) {
						toReturn = new ArrayList<Response>();

						for (int i = 0; i < ssoProviders.length(); i++) {
							JSONObject ssoProvider = ssoProviders.getJSONObject(i);

							Response response = new Response();
							response.enterprise = getJsonString(ssoProvider, "name");
							response.url = getJsonString(ssoProvider, "ssoUrl");
							response.sendOktaIDP = ssoProvider.optBoolean("sendOktaIDP", false);
							response.tokenUrl = getJsonString(ssoProvider, "tokenUrl");
							response.error = getJsonString(ssoProvider, "errorCode");
							response.errorText = getJsonString(ssoProvider, "errorMessage");

							toReturn.add(response);
						}
						appErrorCode = 0;
					}
				}
			} catch (JSONException e) {
				EPOCLogger.e("NetReqSsoProvider",
						"Error while processing response in processResponse()",
						e);
			}
		} else {
			// A null body is treated as success with no providers: the code is 0 and the result is
			// null.
			appErrorCode = 0;
		}

		setAppErrorCode(appErrorCode);
		return toReturn;
	}

	public class Response {
		public String enterprise;
		public String url;
		public boolean sendOktaIDP;
		public String tokenUrl;
		public String error;
		public String errorText;

		@Override
		public String toString() {
			// Returning the enterprise name means a list of these displays provider names.
			return enterprise;
		}
	}
}
