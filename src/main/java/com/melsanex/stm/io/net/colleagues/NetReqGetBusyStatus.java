/*
 * Asks the server until when the user is busy, and always returns a GetBusyStatusResponse with an
 * error code and an optional Date. The app error code is then set from that response through
 * ErrorCode.Colleague.toAppCode, on every path. The request reports that it cannot be retried.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves a Date indicating until when the user is busy.
 */
public class NetReqGetBusyStatus extends NetReqColleagues {

	private final static String ACTION = "getBusyUntil";

	@Override
	public URL makeUrl() throws JSONException {
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public Object processResponse(String json) {

		GetBusyStatusResponse response = new GetBusyStatusResponse();

		try {
			JSONObject jObj = new JSONObject(json).getJSONObject("data");
			int code = jObj.getInt("errcode");
			response.setError(code);
			// The date is cleared first, so only a successful reply with a usable busyUntil value
			// produces a date.
			response.setDate(null);
			// Any non-zero server code is replaced by 1, so errcode 7, for example, is stored as
			// 1.
			if (code == 0) {
				String dateString = jObj.getString("busyUntil");
				// An empty value or the text "null" means not busy, and the date stays null.
				if (dateString != null && dateString.length() > 0
						&& !dateString.equals("null"))
					response.setDate(STDataManager
							.stringDateToDate(dateString));
			} else
				response.setError(1);

		} catch (JSONException e) {
			// On a parse failure the response keeps a null date and carries the JSON format code.
			response.setError(ERROR_CODE_JSON_FORMAT);
			EPOCLogger.e(getClass().getSimpleName(),
					"Error while processing response in processResponse()", e);
		}

		setAppErrorCode(ErrorCode.Colleague.toAppCode(response.getError()));

		return response;
	}

	public class GetBusyStatusResponse {

		Date mDate;
		int mError;

		public GetBusyStatusResponse() {

		}

		public GetBusyStatusResponse(int error, Date date) {
			mDate = date;
			mError = error;
		}

		public void setError(int errorCode) {
			mError = errorCode;
		}

		public void setDate(Date date) {
			mDate = date;
		}

		public int getError() {
			return mError;
		}

		public Date getDate() {
			return mDate;
		}
	}

	@Override
	public boolean canRetry() {

		return false;
	}

}
