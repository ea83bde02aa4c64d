package com.melsanex.epocweb;

import com.melsanex.logger.EPOCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain blocking HTTP calls. Run them off the main thread.
 */
public class HttpRequestKit
{
	/**
	 * Posts body to url, with params (may be null) added to the query string and each of headers
	 * (may be null) set on the request. Returns the response body as UTF-8 text, the error body
	 * for a failure status.
	 */
	public static String post(String url, Map<String, String> params, String body, Map<String, String> headers) throws IOException
	{
		StringBuilder address = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				address.append(address.indexOf("?") < 0 ? '?' : '&')
						.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(body != null ? body.getBytes("UTF-8") : new byte[0]);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int r; (r = in.read(buffer)) != -1; ) {
					data.write(buffer, 0, r);
				}
				in.close();
			}
			EPOCLogger.d("HttpRequestKit: POST " + url + " -> " + status);
			return data.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
