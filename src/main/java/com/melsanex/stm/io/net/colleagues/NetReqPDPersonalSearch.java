/*
 * Runs a provider-directory text search against the search module, always asking for page 1 with
 * 10 results. getRequestData puts the query, plus a location when both coordinates are set, into a
 * JSON object that makeUrl attaches as the data parameter. processResponse parses the body and
 * delegates to processJSONResponse. That method turns the data object into
 * DirectorySolrSearchResult items and sets hasLinkedEmail exactly when getIsAthenaTextUser is
 * false.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.BrokerableNetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqPDPersonalSearch extends BrokerableNetworkRequest {
	/**
	 * Page size and number are sent as JSON strings, so the data carries "10" and "1" rather than
	 * numbers.
	 */
	private static final String PAGE_SIZE = "10";
	private static final String PAGE_NUM = "1";
	private static final String MODULE_NAME = "search";
	
	private String searchQuery;
	private String longitude;
	private String latitude;
	
	public NetReqPDPersonalSearch(String query) {
		searchQuery = query;
	}

	/**
	 * Both values must be non-null for either to be sent. Setting only one leaves the request
	 * without location.
	 */
	public void setLocation(String longnitude, String latitude){
		this.longitude = longnitude;
		this.latitude = latitude;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		JSONObject json = getRequestData();
		URL url = buildCollUrlWithData(getAction(), json);
		return url;
	}

	@Override
	public String getAction() {
		return "searchFilteredProvider";
	}

	@Override
	public String getService() {
		return MODULE_NAME;
	}

	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(4) + "/" + MODULE_NAME;
	}

	@Override
	public JSONObject getRequestData() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("query", searchQuery);
		json.put("pageNum", PAGE_NUM);
		json.put("pageSize", PAGE_SIZE);
		if(longitude != null && latitude != null){
			json.put("longitude", longitude);
			json.put("latitude",latitude);
		}
		return json;
	}

	@Override
	public Object processResponse(final String response) {
		Object result = null;

		try { // Try it as JSONObject
			JSONObject data = new JSONObject(response);
			result = processJSONResponse(data);
		} catch (JSONException ex) {
			EPOCLogger.e("NetReqPDPersonalSearch :" + ex.getMessage());
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}
		return result;
	}
	
	/**
	 * The unchecked warning comes from assigning the raw Collections.EMPTY_LIST.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object processJSONResponse(JSONObject json) {
		// Starts as the shared empty list, so a failure before getSearchResults returns an empty
		// list rather than null.
		List<DirectorySolrSearchResult> results = Collections.EMPTY_LIST;
	
		try {
			JSONObject dataJSON = json.getJSONObject("data");
			EPOCLogger.i("get search directory ::" + dataJSON);
			if(dataJSON.has("totalRecords")){
				EPOCLogger.i("get search directory totalRecords::" + dataJSON.getInt("totalRecords"));
			}
			
			// A null from getSearchResults is returned unchanged.
			results = DirectorySolrSearchResult.getSearchResults(dataJSON);
			if (results != null) {	
				for (DirectorySolrSearchResult result : results) {
					result.setHasLinkedEmail(result.getIsAthenaTextUser() ? false : true);					
				}
			}
		} catch (Exception e) {
			EPOCLogger.e("Error handling NetReqPDPersonalSearch results", e);
		}
		return results;
	}
	
	/**
	 * When present, the data object is serialised into the data URL parameter. If the builder
	 * throws EPOCException, the error is logged and the method returns a null URL.
	 */
	protected URL buildCollUrlWithData(String actionStr, JSONObject data) {
		URL url = null;
		try {
			EPOCURLBuilder ub = URLBuilderWithAction(actionStr);
			if (data != null) {
				ub.setValue(data.toString(), "data");
			}
			url = ub.url();
		} catch (EPOCException ex) {
			EPOCLogger.e(getClass().getName() + ": Cannot build url", ex);
		}
		return url;
	}

}
