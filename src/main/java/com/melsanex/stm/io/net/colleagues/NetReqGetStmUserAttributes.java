/*
 * Fetches the logged-in user's attributes. On errcode 0 it passes the whole data object, as a
 * string, to STMUserAttributes.objectFromJSONString. The app error code is set from the last
 * errCode through ErrorCode.Colleague.toAppCode, and null is returned when no attributes were
 * built.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STMUserAttributes;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves user attributes for the currently logged in user.
 * 
 */
public class NetReqGetStmUserAttributes extends NetReqColleagues {

	private static final String ACTION = "getUserStmAttributes";

	@Override
	public URL makeUrl() throws JSONException {
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public Object processResponse(String json) {
		// Stays 1 only if the errcode is never read.
		int errCode = 1;
		STMUserAttributes userAttributes = null;
		try {
			JSONObject jObj = new JSONObject(json).getJSONObject("data");
			errCode = jObj.getInt("errcode");
			if (errCode == 0) {
				// The data object is passed whole, errcode included.
				userAttributes = STMUserAttributes
						.objectFromJSONString(jObj.toString());
			}
		} catch (JSONException e) {
			errCode = ERROR_CODE_JSON_FORMAT;
			EPOCLogger.e(getClass().getSimpleName(),
					"Json format error while processing response in processResponse()", e);
		}
		catch (Exception e) {
			EPOCLogger.e(getClass().getSimpleName(),
					"Error while processing response in processResponse()", e);
		}
		setAppErrorCode(ErrorCode.Colleague.toAppCode(errCode));

		// Logged for every null result, server error codes included.
		if (null == userAttributes) {
			EPOCLogger.e("Failed to get user attributes");
		}
		return userAttributes;
	}
}
