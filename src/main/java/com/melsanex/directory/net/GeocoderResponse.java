/*
 * Turns a geocoding JSON reply into one Address holding the first result's coordinates, plus a
 * GeocoderResult status that callers read from this object.
 */
package com.melsanex.directory.net;

import android.location.Address;

import com.melsanex.logger.EPOCLogger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderResponse extends JsonResponse {
	public enum GeocoderResult {
		SUCCESS,
		ERROR,
		ZERO_RESULTS
	}

	private GeocoderResult mResult = null;
	private Address mAddress = null;

	public GeocoderResponse(WebServiceInvocationListener listener) {
		super(listener, 13);
	}

	@Override
	public void handleJSON(JSONObject jo) throws JSONException {
		EPOCLogger.e("status: " + jo.getString("status"));
		// With a null listener this branch is skipped and the next one records ZERO_RESULTS even
		// for an OK status.
		if (mListener != null && jo.getString("status").equalsIgnoreCase("OK")) {
			try {
				// Only results[0] is used; a missing or empty array or an absent lat or lng throws
				// and is routed to handleError.
				JSONObject location = jo.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject(
						"location");

				mAddress = new Address(Locale.US);
				mAddress.setLatitude(Double.parseDouble(location.getString("lat")));
				mAddress.setLongitude(Double.parseDouble(location.getString("lng")));
			} catch (JSONException e) {
				handleError(e);
				return;
			}
			if (mAddress != null) {
				mResult = GeocoderResult.SUCCESS;
				taskExecuted(new NetError(NetError.NetErrorCode.EpocEssNoError));
			}
		}
		else if (mListener == null || jo.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
			mResult = GeocoderResult.ZERO_RESULTS;
			taskExecuted(new NetError(NetError.NetErrorCode.EpocEssNoError));
		}
		else {
			// Any other status becomes an ERROR result through a synthetic JSONException.
			handleError(new JSONException("status: " + jo.getString("status")));
		}
	}

	@Override
	public void handleError(Throwable e) {
		// Set before delegating, so the result is already ERROR when the base handler runs.
		mResult = GeocoderResult.ERROR;
		super.handleError(e);
	}

	@Override
	public NetError processResponse() {
		return NetError.newNoError();
	}

	public GeocoderResult getGeocoderResult() {
		return mResult;
	}

	public Address getAddress() {
		return mAddress;
	}
}
