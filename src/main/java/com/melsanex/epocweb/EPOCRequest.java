/*
 * Mutable description of one HTTP request, read by EPOCHttpTask: URL, method, body as form params
 * or raw bytes, headers, timeout and logging switches. Both constructors go through init(), which
 * creates the maps, optionally adds a gzip Accept-Encoding header and assigns a sequential logging
 * id.
 */
package com.melsanex.epocweb;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EPOCRequest {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_POST = "POST";


    private String method = METHOD_GET;
    private URL url;
    private byte[] postData;
    private String postContentType = "application/x-www-form-urlencoded";
    private String postRDP = "true";
    private boolean useGZip;

    //
    // Internal Logging ID
    //
    private long loggingId;
    /**
     * Shared by all requests; the first request gets id 0, the next 1, and so on.
     */
    private static long nextAvailableLoggingId = 0;

    /**
     * 30 seconds, in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 1000 * 30;

    protected Map<String, String> params;
    /**
     * Non-empty postParams make EPOCHttpTask send a form body instead of postData.
     */
    protected Map<String, String> postParams;  // Used for forms when passing data.
    protected Map<String, String> headers;

    // Whether the request URI should be printed.
    protected boolean printRequestURI = true;

    // By enabling this the agent recorded for requests will look like the webview.
    protected boolean addDefaultWebViewUserAgent = false;

    // Printing Options
    protected boolean printExtendedDebuggingInfo = true;

    /**
     * Returned by both getSocketTimeout() and getHttpConnectionTimeout(), in milliseconds.
     */
    public int timeoutInterval;

    // When false, long response strings are truncated in the debug output.
    public boolean printAllResponseString = true;


    /**
     * Gzip defaults to on with this constructor.
     */
    public EPOCRequest(URL url, int timeoutInterval) {
        init(url, true, timeoutInterval);
    }

    public EPOCRequest(URL url, boolean useGzip, int timeoutInterval) {
        init(url, useGzip, timeoutInterval);
    }

    private void init(URL url, boolean useGzip, int timeoutInterval) {
        this.url = url;
        this.useGZip = useGzip;
        this.params = new HashMap<String, String>();
        this.postParams = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();

        if (useGzip) {
            // The header goes through addHeader, so it lives in the headers map.
            addHeader("Accept-Encoding", "gzip");
        }

        this.loggingId = nextAvailableLoggingId++;


        this.timeoutInterval = timeoutInterval;

    }


    public boolean supportGZip() {
        return useGZip;
    }

    public void addHeader(String name, String value) {

        // Null names or values are ignored, and a repeated name replaces the earlier value.
        if (name != null && value != null)
            headers.put(name, value);
    }

    public void addRequestParam(String n, String v) {
        if (n != null && v != null)
            params.put(n, v);
    }

    public void addPOSTRequestParam(String n, String v) {
        if (n != null && v != null)
            postParams.put(n, v);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }

    public long getLoggingId() {
        return loggingId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getHost()
    {
        return url.getHost();

    }

    public int getPort()
    {
        // URL.getPort() returns -1 when the URL has no explicit port.
        return url.getPort();
    }

    public String getEndpoint()
    {
        return url.getPath();
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        // Storing raw data always switches the method to POST.
        setMethod(EPOCRequest.METHOD_POST);
        this.postData = postData;
    }

    public String getPostContentType() {
        return postContentType;
    }

    public void setPostContentType(String postContentType) {
        this.postContentType = postContentType;
    }

    public String getUri() {
        // EPOCHttpTask parses this string with URI.create.
        return url.toString();
    }

    public String getPostRDP()
    {
        return postRDP;
    }

    public void setPostRDP(String value) {
        this.postRDP = value;
    }

    public int getSocketTimeout() {
        return timeoutInterval;
    }

    public int getHttpConnectionTimeout()
    {
        return timeoutInterval;
    }

    public void setDefaultWebViewUserAgent(boolean enabled) {
        addDefaultWebViewUserAgent = enabled;
    }
    public boolean isDefaultWebViewUserAgentEnabled() {    return addDefaultWebViewUserAgent; }

}
