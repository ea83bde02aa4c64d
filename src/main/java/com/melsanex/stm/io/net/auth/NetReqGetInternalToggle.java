/*
 * Asks the user-profile service for the rollout toggles listed in STConfigManager.toggles and
 * returns their values as a map. makeUrl sends the username, the user's context ids and the toggle
 * names as one JSON "data" parameter under useraccount/getInternalRolloutToggles. processResponse
 * maps each configured toggle name to the value the server sent back.
 */
package com.melsanex.stm.io.net.auth;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.STConfigManager;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetInternalToggle extends NetReqAuth{
	
	/**
	 * Hides NetReqAuth's "/auth", so the overridden base URL points at the user-profile module.
	 */
	protected final static String MODULE_NAME = "/userprofile";
	private final static String ACTION = "useraccount";
	private final static String SUBACTION = "getInternalRolloutToggles";

	@Override
	@SuppressWarnings("unchecked")
	public URL makeUrl() throws JSONException {
		JSONObject jsonToggleData = new JSONObject();
		
		//we need to pull the cached user to get the username and active contextIds
		STUser currentUser = STUser.getCurrentUser();
		// With no current user, only the toggle list is sent.
		if(currentUser != null){
			//give the toggle service the userName and their contextIds
			jsonToggleData.put("userName", currentUser.getusername());
			
			JSONArray jsonContextIds = new JSONArray();
			// A null context list leaves out "contextList" entirely; an empty one sends [].
			if(currentUser.getContextIdList() != null){
				for(int i = 0; i < currentUser.getContextIdList().size(); i++){
					jsonContextIds.put(currentUser.getContextIdList().get(i));
				}	
				jsonToggleData.put("contextList", jsonContextIds);
			}
		}
		
		//then we need to give the service the list of toggles we want to retrieve
		JSONArray jsonToggleNames = new JSONArray();
		for(String toggle : STConfigManager.toggles){
			jsonToggleNames.put(toggle); 
		}
		jsonToggleData.put("internalRolloutToggleList", jsonToggleNames);
		
		URL url = null;
		try{
			// The URL is built here rather than through buildAuthUrl, so nothing put with
			// putStringData is sent; on failure null is returned.
			EPOCURLBuilder builder = this.URLBuilderWithActionSubaction(ACTION,SUBACTION);
			builder.setValue(jsonToggleData.toString(), "data");
			url = builder.url();
		}catch (EPOCException e) {
			EPOCLogger.e(this.getClass().getName()+": Cannot build url");
		}
		
		return url;
	}
	
	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(4) + MODULE_NAME;
	}

	@Override
	public Object processResponse(String responseString) {
		Map<String, String> toggleMap = new HashMap<String, String>();
		int errorId;
		try{
			JSONObject response = new JSONObject(responseString);
			JSONObject auth_data = response.getJSONObject("data");
			errorId = auth_data.getInt("errcode");

			// A nonzero errcode or an absent toggle object leaves the map empty. A toggle missing
			// from the object maps to "" because optString is used.
			if(errorId == 0 && auth_data.has("getInternalRolloutToggles")){
				JSONObject toggles = auth_data.getJSONObject("getInternalRolloutToggles");
				for(String toggle:STConfigManager.toggles){
					toggleMap.put(toggle, toggles.optString(toggle));
				}
			}
		}catch(JSONException e){
			// A parse failure reports the JSON-format error and returns an empty map, never null.
			errorId = ERROR_CODE_JSON_FORMAT;
		}
		
		setAppErrorCode(errorId);
		return toggleMap;
	}
}
