/*
 * Splits a URI's raw query into an insertion-ordered map of decoded names and values.
 */
package com.melsanex.epocutil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class EPOCUrlUtils {

	public static Map<String, String> extractUrlQuery(URI url) throws UnsupportedEncodingException {
		Map<String, String> queryList = new LinkedHashMap<String, String>();
		String query = url.getRawQuery();
		if (query == null) {
			return queryList;
		}
		String[] params = query.split("&");
		for (String param : params) {
			// The raw query is split before decoding, so an encoded & or = stays inside its value.
			// For example, a=1&b=x%3Dy&c gives a=1, b=x=y and c as an empty string. A repeated
			// name keeps its first position but takes its last value.
			int index = param.indexOf("=");
			String name = URLDecoder.decode(index < 0 ? param : param.substring(0, index), "UTF-8");
			String value = index < 0 ? "" : URLDecoder.decode(param.substring(index + 1), "UTF-8");
			queryList.put(name, value);
		}
		return queryList;
	}

}
