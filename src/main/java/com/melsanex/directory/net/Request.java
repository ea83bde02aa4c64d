/*
 * Describes one HTTP call: method, scheme, optional port, endpoint path, query parameters, POST
 * parameters or raw body, and flags that an executor reads through RequestInterface. The host is
 * not stored; getUrl reads it from PDBridge each time it assembles the URL. Defaults are GET,
 * http, form-urlencoded and an RDP value of "true". setPostData switches the method to POST. Each
 * instance gets a sequential logging id from a counter shared by the class.
 */
package com.melsanex.directory.net;

import android.net.Uri;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.RequestInterface;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Request implements RequestInterface {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_HEAD = "HEAD";
	
	public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	
	private String endpoint;
	private int port;
	private String method;
	private byte[] postData;
	protected Map<String, String> params;
	protected Map<String, String> postParams;
    private String postContentType;
    private String postRDP;
	private String scheme = "http";
	
	private long loggingId;
	/**
	 * Shared by all instances; each constructor takes the current value and then advances it, so
	 * ids count up from 0 in creation order.
	 */
	private static long nextAvailableLoggingId = 0;
	
	protected boolean printRequestURI = true;
	protected boolean addDefaultWebViewUserAgent = false;
	protected boolean printExtendedDebuggingInfo = false;
	public boolean printResponseString = true;
	
	public Request()
	{
		method = METHOD_GET;
		postContentType = "application/x-www-form-urlencoded";
		postRDP = "true";
		params = new HashMap<String, String>();
		postParams = new HashMap<String, String>();
		loggingId = Request.nextAvailableLoggingId++;;
	}
	
	public void addRequestParam(String key, String value)
	{
		// Null keys or values are dropped without notice, and a repeated key replaces the earlier
		// value.
		if (key == null || value == null)
			return;
		params.put(key, value);
	}
	
	public void addPOSTRequestParam(String key, String value)
	{
		if (key == null || value == null)
		return;
		postParams.put(key, value);
	}
	
	/**
	 * Returns the live map, so changes made by callers show up in the next getUrl.
	 */
	public Map<String, String> getParams()
	{
		return params;
	}
	
	public Map<String, String> getPostParams()
	{
		return postParams;
	}
	
	public long getLoggingId()
	{
		return loggingId;
	}

	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getHost() {
		// Resolved on every call, so a change in PDBridge's base host affects URLs built
		// afterwards.
		return PDBridge.getInstance().getBaseHost();		
	}

	public int getPort() {
		return port;		
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
	
	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;
	}

	public byte[] getPostData() {
		return postData;
	}
	
	public void setPostData(byte postData[])
	{
		// A body implies POST; a later setMethod call can still change the method.
		this.setMethod(Request.METHOD_POST);
		this.postData = postData;
	}

	public String getPostContentType() {
		return postContentType;
	}

	public void setPostContentType(String postContentType) {
		this.postContentType = postContentType;
	}

	public String getPostRDP() {
		return postRDP;
	}

	public void setPostRDP(String postRDP) {
		this.postRDP = postRDP;
	}

	public void setDefaultWebViewUserAgent(boolean toSet)
	{
		addDefaultWebViewUserAgent = toSet;
	}
	
	public boolean isDefaultWebViewUserAgentEnabled()
	{
		return addDefaultWebViewUserAgent;
	}

	public String getScheme() {
		return scheme;
	}
	
	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}
	
	public String getUrl() throws URISyntaxException {
		
		String baseHost = getHost();
		int port = getPort();
		String authority;
		// Port 0, the value when setPort was never called, leaves the port out; host "h" with port
		// 8080 gives the authority "h:8080".
		if (port > 0) {
			authority = baseHost + ":" + port;
		} else {
			authority = baseHost;
		}
		
		// Authority and query are passed as already encoded because they were assembled and
		// URL-encoded above, while path() lets the builder encode the endpoint.
		Uri uri = new Uri.Builder()
				.scheme(getScheme())
				.encodedAuthority(authority)
				.path(getEndpoint())
				.encodedQuery(getQuery(getParams()))
				.build();
		
		return uri.toString();
	}
	
	/**
	 * Joins the parameters as key=value pairs separated by "&", with each part URL-encoded; for
	 * example, {a="1 b"} gives "a=1+b". Pair order follows HashMap iteration, and an empty map
	 * yields "".
	 */
	private String getQuery(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		try {
			boolean firstParam = true;
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (firstParam) {
					firstParam = false;
				} else {
					query.append("&");
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				query.append("=");
				query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported; the partial query is returned as is
		}
		return query.toString();
	}

	@Override
	public boolean isPost() {
		return METHOD_POST.equals(method);
	}
	
	@Override
	public boolean isMultipartImageRequest()
	{
		// Any content type containing "multipart" qualifies, for example "multipart/form-data".
		return (getPostContentType().contains("multipart"));
	}
	
	@Override
	public String getImageUri()
	{
		if (isMultipartImageRequest() == true)
		{
			// The image path is the request's one POST parameter; the query params are separate.
			if (postParams.size() > 0)
			{
				// If several POST parameters exist, the one returned depends on HashMap iteration
				// order.
				Object key = postParams.keySet().toArray()[0];
				return postParams.get(key);
			}
			else
				return null;
		}
		else
			return null;
	}

	@Override
	public boolean printExtendedDebuggingInfo() {
		return this.printExtendedDebuggingInfo;
	}

	@Override
	public boolean isEpocServiceRequest() {
		// Fixed at true for this class; only a subclass override changes it.
		return true;
	}
	@Override
	public int getHttpConnectionTimeout() {
		return DEFAULT_CONNECTION_TIMEOUT;
	}

	@Override
	public int getSocketTimeout() {
		return DEFAULT_SOCKET_TIMEOUT;
	}
}
