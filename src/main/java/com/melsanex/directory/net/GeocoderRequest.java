/*
 * Builds a complete geocoding URL for an address limited to one postal code and hands it to the
 * networking layer in place of the usual service URL, marked as a non-service request.
 */
package com.melsanex.directory.net;

import com.melsanex.logger.EPOCLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Geocode address request, sent outside of the Melsanex web-service framework
 */
public class GeocoderRequest extends Request {
	private String mUrl = null;

	public GeocoderRequest(String address, String zip) {
		try {
			mUrl = "https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8")
					+ "&components=postal_code:" + URLEncoder.encode(zip, "UTF-8") + "&sensor=true";
			EPOCLogger.d("Geocode request url :" + mUrl);
		} catch (UnsupportedEncodingException e) {
			EPOCLogger.d("Unsupported encoding exception" + e);
			e.printStackTrace();
		}
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean isEpocServiceRequest() {
		return false;
	}
}
