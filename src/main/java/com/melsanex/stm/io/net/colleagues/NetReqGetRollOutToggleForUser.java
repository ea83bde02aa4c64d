/*
 * Fetches rollout toggles for the current user from the user-profile module. makeUrl puts the user
 * name, the context ids and the two toggle names in a data parameter, alongside the email.
 * processResponse then goes through each of the user's context ids in order and reads that
 * context's toggle statuses. For each toggle it posts a setter call to the main thread. Once any
 * context enables a toggle, later contexts are skipped for that toggle. It returns 0 on success
 * and null otherwise, after setting the app error code.
 */
package com.melsanex.stm.io.net.colleagues;

import android.os.Handler;
import android.os.Looper;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetRollOutToggleForUser extends NetReqColleagues {

	protected final static String MODULE_NAME = "/userprofile";

	private static final String ATEXT_APP_UPGRADE = "ATEXT_APP_UPGRADE";
	/**
	 * In the response this toggle is keyed by the lowercase form of this name, and the app-upgrade
	 * toggle by JSON_ATEXT_APP_UPGRADE.
	 */
	private static final String ATEXT_GROUP_REACTNATIVE = "ATEXT_ANDROID_GROUP_REACTNATIVE";
	

	private static final String ACTION = "useraccount";

	private static final String PARAM_TOKEN = "token";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_USER = "user";

	private static final String SUBACTION = "getRollOutToggleForUser";

	private static final String JSON_GET_ROLLOUT_TOGGLE_FOR_USER = "getRollOutToggleForUser";

	private static final String JSON_ATEXT_APP_UPGRADE = "atext_app_upgrade";

	// The main thread saves the user's dictionary, so the toggles are written there too.
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	@Override
	protected String getBaseUrlString() {
		// Replaces the inherited base URL with STMUtil.getUrl(4) followed by /userprofile.
		return STMUtil.getUrl(4) + MODULE_NAME;
	}

	@Override
	public URL makeUrl() throws JSONException {

		STUser user = STUser.getCurrentUser();
		JSONObject dataJsonParam = new JSONObject();
		dataJsonParam.put("userName", user.getusername());
		JSONArray contextJsonParam = new JSONArray();
		// contextList is left out when the user has no context list.
		if (user.getContextIdList() != null) {
			for (int i = 0; i < user.getContextIdList().size(); i++) {
				contextJsonParam.put(user.getContextIdList().get(i));
			}
			dataJsonParam.put("contextList", contextJsonParam);
		}
		 // Both toggle names go in one request; the reply nests statuses by context id, then by
		 // lowercase toggle name.
		 JSONArray rolloutToggleJsonParam = new JSONArray();
		 rolloutToggleJsonParam.put(ATEXT_APP_UPGRADE);
		 rolloutToggleJsonParam.put(ATEXT_GROUP_REACTNATIVE);
         dataJsonParam.put("rolloutToggleList", rolloutToggleJsonParam);
		URL url = null;
		try {
			EPOCURLBuilder b = URLBuilderWithActionSubaction(ACTION, SUBACTION);
			if (user != null) {
				b.setValue(user.getemail(), PARAM_EMAIL);
			}
			b.setValue(dataJsonParam.toString(), "data");
			url = b.url();
		} catch (EPOCException e) {
			// A builder failure is logged and the method returns a null URL.
			EPOCLogger.e(getClass().getName() + ": Cannot build url");
		}
		return url;
	}

	/**
	 * A missing key counts as false; this class only ever stores true, so a true result means a
	 * toggle was already enabled.
	 */
	private Boolean isToggleEnableInToggles(HashMap<String, Boolean> toggles,
			String toggleName) {
		return (toggles.containsKey(toggleName)) ? toggles.get(toggleName)
				: false;
	}

	@Override
	public Object processResponse(String json) {
		int errCode = ERROR_CODE_JSON_FORMAT;

		try {
			JSONObject dataJObj = new JSONObject(json).getJSONObject("data");
			errCode = dataJObj.getInt("errcode");
			if (errCode == 0) {
				STUser user = STUser.getCurrentUser();
				// Without the toggle object or a context list, the reply still counts as success
				// and no setters are posted.
				if ((dataJObj.has(JSON_GET_ROLLOUT_TOGGLE_FOR_USER))
						&& (user.getContextIdList() != null)) {
					HashMap<String, Boolean> toggles = new HashMap<String, Boolean>();
					JSONObject toggleJsonObject = dataJObj
							.getJSONObject(JSON_GET_ROLLOUT_TOGGLE_FOR_USER);
					JSONObject contextJSonObject;
					String status;
					for (Object object : user.getContextIdList()) {
						// Every listed context id must appear in the reply; otherwise
						// getJSONObject throws, and setters already posted for earlier contexts
						// stay queued.
						contextJSonObject = toggleJsonObject.getJSONObject(object.toString());
						// Example: contexts [A, B], where A says "ON" and B says "DEFAULT". A
						// posts true and records it, so B is skipped. If A says "DEFAULT" and B
						// says "ON", false is posted, then true, and the later true wins.
						if (contextJSonObject.has(JSON_ATEXT_APP_UPGRADE) && !isToggleEnableInToggles(toggles, JSON_ATEXT_APP_UPGRADE)) {
							status = contextJSonObject.getString(JSON_ATEXT_APP_UPGRADE);
							if (status != null) {
								if (!status.equals("DEFAULT")) {
									// Posted to the main thread, so the user changes after this
									// method returns, in posting order.
									mainThread.post(() -> user.setAtextAppUpgrade(true));
									toggles.put(JSON_ATEXT_APP_UPGRADE, true);
								} else {
									mainThread.post(() -> user.setAtextAppUpgrade(false));
								}
							}
						}
						
						// Same rule for the react-native toggle: the lowercase name is looked up
						// in the reply, and the uppercase constant is used in the local map.
						if (contextJSonObject.has(ATEXT_GROUP_REACTNATIVE.toLowerCase()) && !isToggleEnableInToggles(toggles,ATEXT_GROUP_REACTNATIVE)) {
							status = contextJSonObject.getString(ATEXT_GROUP_REACTNATIVE.toLowerCase());
							if (status != null) {
								if (!status.equals("DEFAULT")) {
									mainThread.post(() -> user.setAtextGroupReactNative(true));
									toggles.put(ATEXT_GROUP_REACTNATIVE, true);
								} else {
									mainThread.post(() -> user.setAtextGroupReactNative(false));
								}
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			// Setter calls posted before the parse failure are not withdrawn.
			errCode = ERROR_CODE_JSON_FORMAT;
		}
		setAppErrorCode(errCode);
		// Returns Integer 0 on success, otherwise null.
		return (errCode == 0) ? errCode : null;
	}

}
