package com.melsanex.directory.net;

import com.melsanex.logger.EPOCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
* {@link Response} subclass that creates a {@link JSONObject} from the
* response body and passes it to the {@link #handleJSON(JSONObject)} method for processing
*/
public abstract class JsonResponse extends Response {
	public JsonResponse(WebServiceInvocationListener listener, int RequestType) {
		super(listener, RequestType);
	}

	@Override
	public void handleResponse(String data) {
		// A null body is ignored with no callback. Text that is not a JSON object goes to
		// handleError.
		EPOCLogger.v(this, "handling data " + data);
		if (data != null) {
			try {
				handleJSON(new JSONObject(data));
			} catch (JSONException e) {
				handleError(e);
			}
		}
	}

	/**
	 * The default only logs. Subclasses override it to act on the parsed object.
	 */
	public void handleJSON(JSONObject jo) throws JSONException {
		EPOCLogger.e(this, "should handle! " + jo);
	}

	@Override
	public void handleError(Throwable e) {
		EPOCLogger.e(this, "ERROR", e);
		super.handleError(e);
	}
}
