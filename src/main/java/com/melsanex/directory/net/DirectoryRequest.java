package com.melsanex.directory.net;

import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class DirectoryRequest
 * 
 * 				Services REST Request implementation
 * 
 */
public class DirectoryRequest extends Request {

	/**
	 * Holds every param except "data" as strings, plus "data" as the JSONObject itself, so
	 * newBrokerRequest can nest it as an object rather than as escaped text.
	 */
	private Map<String, Object> mParamsMap;

	/**
	 * Request REST web service request object
	 * 
	 * @param httpMethod
	 * @param endpoint
	 * @param action
	 * @param subaction
	 * @param postData
	 */
	public DirectoryRequest(String httpMethod, String endpoint, String action, String subaction, JSONObject postData) {
		// Must exist before the first addRequestParam call, because the override below writes into
		// it.
		mParamsMap = new HashMap<String, Object>();

		setScheme(httpMethod);

		setEndpoint(endpoint);

		setDefaultWebViewUserAgent(true);
		addRequestParam("appId", "STME");

		if (!Strings.isNullOrEmpty(action)) {
			addRequestParam("action", action);
			if (!Strings.isNullOrEmpty(subaction)) {
				addRequestParam("subaction", subaction);
			}
		}

		// if there is a JSONobject to be posted add it to the data parameter
		if (postData != null) {

			// The base request gets the serialized text, while the map keeps the object for broker
			// nesting.
			addRequestParam("data", postData.toString());
			mParamsMap.put("data", postData);
		}

	}

	/**
	 * Request REST web service request object
	 * 
	 * @param endpoint
	 * @param action
	 * @param subaction
	 * @param postData
	 */
	public DirectoryRequest(String endpoint, String action, String subaction, Map<String, Object> postData) {
		mParamsMap = new HashMap<String, Object>();
		setScheme("https");
		setEndpoint(endpoint);

		setDefaultWebViewUserAgent(true);
		addRequestParam("appId", "STME");

		if (!Strings.isNullOrEmpty(action)) {
			addRequestParam("action", action);
			if (!Strings.isNullOrEmpty(subaction)) {
				addRequestParam("subaction", subaction);
			}
		}

		// if there is a JSONobject to be posted add it to the data parameter
		if (postData != null) {
			JSONObject jsonObject = new JSONObject(postData);
			EPOCLogger.e("payload::" + jsonObject.toString());
			addRequestParam("data", jsonObject.toString());
			mParamsMap.put("data", jsonObject);
		}
	}

	/**
	 * Builds one "broker" request whose data param is {"requests":[...]}. Each entry is a
	 * sub-request's param map plus "service" set to that request's endpoint.
	 */
	public static DirectoryRequest newBrokerRequest(final String user, final List<DirectoryRequest> requests) {
		// Uses the four-argument constructor, so the scheme is https, and the empty action adds no
		// action param.
		DirectoryRequest request = new DirectoryRequest("broker", "", null, null);
		request.addRequestParam("user", user);
		request.addRequestParam("platform", "15");
		request.addRequestParam("platformCode", "ATEXT_ANDROID");

		request.addRequestParam("datatype", "json");

		List<JSONObject> jsonRequests = new ArrayList<JSONObject>();
		for (DirectoryRequest req : requests) {
			Map<String, Object> mapObj = req.getRequestMap();
			// getRequestMap returns the live map, so this also adds "service" to the sub-request
			// itself.
			mapObj.put("service", req.getEndpoint());
			jsonRequests.add(new JSONObject(mapObj));
		}
		JSONArray jsonRequestsObj = new JSONArray(jsonRequests);
		Map<String, Object> jsonOuterMap = new HashMap<String, Object>();
		jsonOuterMap.put("requests", jsonRequestsObj);
		JSONObject jsonObj = new JSONObject(jsonOuterMap);
		// add json object
		request.addRequestParam("data", jsonObj.toString());

		return request;
	}

	@Override
	public void addRequestParam(String name, String value) {
		super.addRequestParam(name, value);
		// "data" is skipped so the map keeps the JSONObject put by the constructors, not its
		// string form.
		if (!name.equals("data")) {
			// store the other params in the Map
			mParamsMap.put(name, value);
		}
	}

	public Map<String, Object> getRequestMap() {
		return mParamsMap;
	}

	/**
	 * Time out that will be passed directly to the HTTP stack
	 */
	@Override
	public int getHttpConnectionTimeout() {
		// 10000 ms, which is 10 seconds, for both the connection and the socket timeout.
		return DirectoryConstants.DirectoryRequestSettings.TIMEOUT;
	}

	/**
	 * Socket Timeout in milliseconds that will be passed directly to HTTP Stack
	 */
	@Override
	public int getSocketTimeout() {
		return DirectoryConstants.DirectoryRequestSettings.TIMEOUT;
	}

}
