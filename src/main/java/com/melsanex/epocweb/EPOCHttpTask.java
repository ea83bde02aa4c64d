/*
 * Runs one HTTP request described by an EPOCRequest on the thread that calls run(). The response
 * body is read fully into memory and passed to the delegate. run() first calls setupConnection()
 * to parse the URI, because initHttpClient() opens the connection from this.uri and applies
 * cookies, TLS socket factory and host check. For non-GET methods run() then writes a form-encoded
 * or raw body, checks the status code and hands 200, 206 and 401 bodies to readData(), which calls
 * handleResponse(). Failures are stored on the shared response and passed to handleError(), and
 * the connection is disconnected in the finally block.
 */
package com.melsanex.epocweb;

import android.database.sqlite.SQLiteDiskIOException;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCNetException;
import com.melsanex.epocexception.EPOCSyncException;
import com.melsanex.epocexception.EPOCUnsupportedResponseCodeException;
import com.melsanex.logger.EPOCLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

//
// EPOCHttpTask
//
// For making an asynchronous http request
//
public class EPOCHttpTask implements Runnable
{
    public final static int MESSAGE_UPDATE            = 99382;
    /**
     * Charset used to turn the form-encoded POST string into the bytes written to the connection.
     */
    private static String CHARSET = "UTF-8";

    protected EPOCRequest             request;
    protected EPOCResponse            response;
    /**
     * Set by setupConnection(); initHttpClient() reads it, so it must be set first.
     */
    protected URI                     uri;
    /**
     * Set just before getResponseCode(), so the time logged by readData() covers waiting for the
     * response plus reading the body.
     */
    protected long                    startTime;
    protected EPOCHttpTaskDelegate  delegate;
    /**
     * Volatile so that cancel() called from another thread is seen by the read loop in readData().
     */
    protected volatile boolean        canceled = false;
    /**
     * Static, so one value is shared by every task; run() applies it only when the request enables
     * it and it is non-null.
     */
    public    static String           webViewUserAgent;
	 /**
	  * Process-wide singleton; initHttpClient() also installs it as the default CookieHandler.
	  */
	 protected EPOCCookieStore         epocCookieStore;
    protected String   url;

    /**
     * Cancellation takes effect only at the next chunk check in readData(); it does not interrupt
     * connecting or waiting for the status code.
     */
    public void cancel()
    {
        canceled = true;
    }

    //------------------------------------------------
    // Accessors
    //------------------------------------------------
    public EPOCRequest getRequest()
    {
        return request;
    }

    public boolean supportsGZipEncoding()
    {
        return request.supportGZip();
    }

    //------------------------------------------------
    // On Creation - initialization
    //------------------------------------------------

    public EPOCHttpTask(EPOCRequest request,  EPOCHttpTaskDelegate delegate)
    {
        // Each task owns one response object, which starts with status 200 and no error until
        // run() records the real outcome.
        this.request = request;
        this.delegate = delegate;
        this.response = new EPOCResponse();
    }


    //------------------------------------------------
    // Connection Setup
    //------------------------------------------------

    protected void setupConnection() throws Exception
    {
            // URI.create throws an unchecked exception on a malformed string; run() catches it as
            // a Throwable and reports it through handleError().
            this.uri = URI.create(request.getUri());

    }

    /**
     * Opened by initHttpClient() and disconnected in run()'s finally block whenever it is
     * non-null.
     */
    HttpURLConnection  urlConnection = null;
    BufferedReader reader = null;


    /**
     * Builds a public-key trust manager holding a single host name and key pair and returns it as
     * a one-element array for SSLContext.init().
     */
    public static TrustManager[] getTrustManager() {
        EpocPublicKeyManager keyManager = new EpocPublicKeyManager.Builder()
                .add(new EpocPublicKeyManager.Key("app.example", "iaGxU8ZvDMVJhTdfm0nc6vZrKY7dw+9GHfU3K9lHnvU=")).build();
        return new TrustManager[]{keyManager};
    }

    /**
     * Creates a TLS context that uses the pinning trust manager, with default key managers and
     * random source; it returns null if the algorithm is missing or init fails, after printing the
     * stack trace.
     */
    private static SSLContext initSSLPinning() {
        SSLContext result = null;
        TrustManager[] tm = getTrustManager();
        try {
            result = SSLContext.getInstance("TLS");
            result.init(null, tm, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Setting the cookie store as CookieHandler.setDefault affects every HttpURLConnection in the
     * process, not just this task. IOException is rethrown unchecked so run() reports it. The
     * key-store and TLS exceptions are only printed and not rethrown, so run() carries on after
     * them.
     */
    protected void initHttpClient()
    {
            try
            {
                epocCookieStore = EPOCCookieStore.getInstance();
                
                epocCookieStore.setCookiePolicy(CookiePolicy.ACCEPT_ALL );
                CookieHandler.setDefault(epocCookieStore);
                                                
                // The connection is wrapped for Firebase Performance Monitoring; the cast assumes
                // an http or https URL, and any other scheme ends in a ClassCastException caught
                // by run().
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(this.uri.toURL().openConnection());
                // Only HTTPS connections get the custom socket factory and the stricter host
                // check.
                if (urlConnection instanceof HttpsURLConnection) {
                    EPOCSSLSocketFactory epocSSLSocketFactory = new EPOCSSLSocketFactory();
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(epocSSLSocketFactory);
                    ((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Both tests must pass. The host must contain one of the two fixed
                            // names as a substring, so a subdomain of either also matches, and it
                            // must pass the platform's default verifier for the session's
                            // certificate.
                            return (hostname.contains("app.example") || hostname.contains("partner.example"))
                                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                }
                // Output is enabled for every method except GET, so POST and also HEAD are marked
                // as sending a body.
                urlConnection.setDoOutput(!request.getMethod().equals(EPOCRequest.METHOD_GET));
                urlConnection.setDoInput(true);

                // Only the connect timeout comes from the request here.
                urlConnection.setConnectTimeout(request.getHttpConnectionTimeout());

                urlConnection.setRequestMethod(request.getMethod());

				
				 // This header is set by hand, in addition to what the default CookieHandler
				 // installed above adds.
				 String cookieHeader = epocCookieStore.getCookieHeader();
                 if (!cookieHeader.isEmpty()) {
                	 // Stored cookies are only sent to the cookie store's domain.
						if (this.uri != null && this.uri.getHost().equalsIgnoreCase(epocCookieStore.getDomain())) {
							urlConnection.setRequestProperty("Cookie", cookieHeader);
						} 
				}
            }
            catch (IOException e) {
                // ProtocolException from setRequestMethod is an IOException, so a bad method name
                // also ends up here.
                throw new RuntimeException(e);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
    }

    //------------------------------------------------------------------
    // The Response Handling - will be filled in by whatever inherits
    //------------------------------------------------------------------
    protected void handleResponse(EPOCResponse response, String contentType) throws Exception
    {
        // Subclasses may override this. Any exception it throws goes back through readData(),
        // which logs it and rethrows it to run().
        if (delegate != null)
            delegate.handleResponse(response, contentType);
    }

    protected void handleError( EPOCResponse response)
    {
        if (delegate != null)
            delegate.handleError( response);

    }

    /**
     * Returns false when canceled or when there is no delegate. With a null delegate, readData()
     * therefore stops after the first chunk and never stores or delivers the data.
     */
    protected boolean continueTask()
    {
        if (canceled)
            return false;

        if (delegate != null)
            return delegate.continueTask();
        else
            return false;
    }

    //------------------------------------------------------------------
    // The Download Method - will call handleResponse(data) when done
    //------------------------------------------------------------------
    protected void readData(InputStream inData, long contentLength, String contentType) throws Exception
    {
        // Reads the stream in 8 KB chunks into memory. Progress is bytesRead divided by
        // contentLength. For example, with a length of 16384 the first full chunk reports 0.5 and
        // the second reports 1.0.
        int bytesRead = 0;
        byte data[] = new byte[8192];
        ByteArrayOutputStream outData = new ByteArrayOutputStream();

        if (delegate != null)
            delegate.updateDownloadSize((int) contentLength);
            

        while (true) {
            int r = inData.read(data);
            if (r == -1) // end of file reached
                break;

            //check if we should stop.
            if (!continueTask())
            {
                outData.close();
                return;
            }

            bytesRead += r;
            outData.write(data, 0, r);

            if (delegate != null)
                delegate.updateDownloadProgress((float)bytesRead / (float) contentLength);

        }

        outData.flush();
        byte[] resp = outData.toByteArray();
        outData.close();
        // A zero-byte body is a failure. run() catches the EPOCNetException and calls
        // handleError().
        if (resp.length == 0)
        {
            EPOCLogger.e("Empty Resource read from uri: " + request.getUri());
            throw new EPOCNetException("Empty Resource - download failed to retrieve any data.", 1, this.getClass().getName(), "readData");
        }

        response.setData(resp);

        if (request.printExtendedDebuggingInfo)
        {
            long elapsedTime = System.currentTimeMillis() - startTime;
            float kbytes = (float)response.getData().length/1024f;
            // Worked example: 51200 bytes in 500 ms gives 50 KB / 0.5 s = 100 KB/sec.
            float accum =  kbytes / ( ((float) elapsedTime) / 1000f);

            // Decoded with the platform default charset, for logging only.
            String dataStr = new String(response.getData());

            // With truncation on, a 300-character body is logged as its first 255 characters plus
            // the marker; bodies of 256 characters or fewer are logged whole.
            if (dataStr.length() > 256 && ! request.printAllResponseString)
                dataStr = dataStr.substring(0, 255) + "<<TRUNCATED>>";

            EPOCLogger.v(new StringBuilder().append("+---------- HTTP RESPonse Details <-------##\n")
                    .append("|           Request ID: " + request.getLoggingId() + "\n")
                    .append("|         Content type: " + contentType + "\n")
                    .append("|        Response size: " + response.getData().length + " bytes\n")
                    .append("|       Req + Rsp time: " + elapsedTime + " ms\n")
                    .append("|    Approx. bandwidth: " + accum + " KB/sec\n")
                    .append("|        Response Data: " + dataStr + "  ")
                    .append("\n+------------------------------------------\n").toString() );

        }


        // The rethrown exception reaches run()'s handler, which then calls handleError(). A
        // delegate can therefore see handleResponse() followed by handleError() for the same
        // response.
        try
        {
            handleResponse(response, contentType);
        }
        catch (Exception e)
        {
            EPOCLogger.e(this, "EPOCHttpTask.readData() EXCEPTION!!!!!!!!!!!!!!!");
            throw e;
        }
    }

    /**
     * Joins URL-encoded key=value pairs with '&'. For example, {"a b": "c&d"} becomes "a+b=c%26d".
     * Pair order follows the map's iteration order.
     */
    private String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<Map.Entry<String,String>> itr = params.entrySet().iterator();

        while(itr.hasNext()){

            Map.Entry<String,String> entry = itr.next();

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

        }

        return result.toString();
    }
    //------------------------------------------------
    // The HTTP Download code
    //------------------------------------------------
    public void run()
    {
        try
        {
            // Order matters, because initHttpClient() needs the URI set by setupConnection().
            setupConnection();

            initHttpClient();

            // Used only in the debug log; it never goes on the wire.
            String encodedPostData = "";

            if (request.isDefaultWebViewUserAgentEnabled() && webViewUserAgent != null)
                urlConnection.setRequestProperty("User-Agent", webViewUserAgent);

            // GET sends no body, so any query must already be part of the URL.
            if (request.getMethod().equals(EPOCRequest.METHOD_GET)) {

                urlConnection.connect();
            }
            else {

                // Sent up as URL encoded form parameters

                byte postData[] = null;

                Map<String, String> params = request.getPostParams();

                // When non-empty, form parameters take precedence over the request's raw postData.
                if(params != null && params.size() > 0 ){

                    postData = getPostDataString(params).getBytes(CHARSET);

                    // Log-only text: pairs are written as key:value with no separator, so {a:1,
                    // b:2} logs as "a:1b:2" in map order.
                    StringBuilder ss = new StringBuilder();
                    Iterator<Map.Entry<String,String>> itr = params.entrySet().iterator();

                    while(itr.hasNext()) {
                        Map.Entry<String, String> entry = itr.next();
                        ss.append(entry.getKey() + ":" + entry.getValue());
                    }
                    encodedPostData = ss.toString();
                }
                else {
                    // Single block of data, sent as is.
                    postData = request.getPostData();

                    // Decoded only so the raw body can appear in the debug log.
                    encodedPostData = new String(postData, "UTF-8");

                }

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Sends the request's RDP value, which is "true" unless setPostRDP changed it.
                urlConnection.setRequestProperty("RDP", request.getPostRDP());
                // The length is the byte count of the body actually written below.
                urlConnection.setRequestProperty("Content-Length", "" + postData.length);
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setRequestProperty("accept","application/json");
                urlConnection.setRequestProperty("cache-control","no-cache");
                urlConnection.setRequestProperty("content-type","application/x-www-form-urlencoded");
               
                // For non-GET requests this fixed browser string replaces any WebView user agent
                // set earlier.
                urlConnection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36");

                urlConnection.setUseCaches(false);

                // The body is written after connect(). The status code is read later, once the
                // output stream is closed.
                urlConnection.connect();

                if (postData != null)
                {

                    OutputStream outputStream = urlConnection.getOutputStream();

                    outputStream.write(postData);
                    outputStream.flush();
                    outputStream.close();

                }


            }

        	// Logging
            if (request.printExtendedDebuggingInfo)
            {

            	EPOCLogger.d("epoc/web/EPOCHttpTask");
            	StringBuilder logInfo = new StringBuilder();
            	logInfo.append("+---------- HTTP REQuest Details ##-------> \n");
            	logInfo.append("|    Requesting: " + this.uri.toString() + "\n");
            	logInfo.append("|    Request ID: " + request.getLoggingId()  + " <-- use to match up to response details\n");
            	logInfo.append("|        Method: " + request.getMethod() + "\n");

            	// getHeaderFields() returns the response's header fields, so it waits for the
            	// response. Only the first value of each header is logged.
            	for(Map.Entry<String, List<String>> e :  urlConnection.getHeaderFields().entrySet()  ) {
            		
            	  logInfo.append( "|      Header: " + e.getKey() + ": " + e.getValue().get(0) +"\n"   );
            	  
            	} 

            	// GET logs the query params, and every other method, HEAD included, logs the post
            	// params.
            	Map<String,String> pMap =   request.getMethod().equalsIgnoreCase(EPOCRequest.METHOD_GET) ?   request.getParams() : request.getPostParams();

            	for(Map.Entry<String, String> e :  pMap.entrySet()  ) {
            		
            	  logInfo.append("|        Parameter: " + e.getKey() + " = " +   e.getValue()  + "\n");
                  
            	} 
    	  
            	// The body text is logged for POST only, even though other non-GET methods also
            	// send one.
            	if (request.getMethod().equals(EPOCRequest.METHOD_POST))
            		logInfo.append("" +  encodedPostData + "\n");
            	
            	logInfo.append("+------------------------------------------\n");
            
            	EPOCLogger.v(logInfo.toString());
            }
           
            this.startTime = System.currentTimeMillis();

            // Check for errors.
            int responseCode = urlConnection.getResponseCode();

            response.setStatusCode(responseCode);

            // 200, 206 and 401 all have their body read. For 401 it comes from the error stream,
            // since getInputStream() throws on that code.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                    urlConnection.getContent();

                // getContentLength() returns -1 when the server sends no length.
                long contentLength = urlConnection.getContentLength();

                InputStream is = responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ? urlConnection.getErrorStream() : urlConnection.getInputStream();

            	String conType = urlConnection.getContentType();

                try
                {
                    readData(is, contentLength, conType);

                    is.close();
                }
                catch (IOException e)
                {
                    // The network test changes only the log text; both branches record the error
                    // and call handleError().
                    if (EPOCException.isNetworkException(e))
                    {
                        EPOCLogger.e(this, "0) !!!!!******!!!!!! Error in http request - Network Exception", e);
                        response.setError(e);
                        handleError( response);
                    }
                    else
                    {
                        EPOCLogger.e(this, "1) !!!!!******!!!!!! run method exception: " + e);
                        response.setError(e);
                        handleError( response);
                    }
                }
                catch (Exception e)
                {
                    EPOCLogger.e(this, "run method, exception while read data: " + e);
                    EPOCLogger.e(this, "2) !!!!!******!!!!!!******!!!!!!******!!!!!!******!!!!!!******");
                    EPOCLogger.e(e);
                    response.setError(e);
                    handleError( response);
                }

            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                EPOCLogger.e("Network 404 Error for: " + uri.toString());
                response.setError(new EPOCSyncException(EPOCSyncException.LEVEL_IGNORE_OR_FATAL, "404 Error for " + uri, getClass().getName(), "run"));
                handleError( response);
            } else {
                // Any other code, such as 500 or a redirect the connection did not follow, is
                // reported with the code attached.
                response.setError(new EPOCUnsupportedResponseCodeException(responseCode,
                        "Response status code (" + responseCode + ") not supported: " + uri
                ));
                handleError( response);
            }

	     }
		 catch (SQLiteDiskIOException e)
		 {
			// Caught before the general Throwable handler so it gets its own log lines; the error
			// is reported the same way.
			EPOCLogger.e(this, e.getMessage());
			EPOCLogger.e(this, "!! AbstractHttpTask.run() - handleError(exception)!");
			EPOCLogger.e(this, "3) !!!!!******!!!!!!******!!!!!!******!!!!!!******!!!!!!******");
	       	response.setError(e);
	        handleError( response);

		 }
		 catch (Throwable e)
		 {
		     // The classification changes only the log message; every branch stores the error and
		     // calls handleError().
		     if (EPOCException.isNetworkException(e))
		     {
			      EPOCLogger.e(this, "4) !!!!!******!!!!!! Error in http request - Network Exception", e);
		        response.setError(e);
		        handleError( response);
		     }
		     else if ( EPOCException.isOutOfSpaceException(e) )
		     {
		    	 EPOCLogger.e(this, "5) !!!!!******!!!!!! Error in http request - out of space Exception", e);
			     response.setError(e);
			     handleError( response);
		     }
		     else
		     {
			     EPOCLogger.e(this, "6) !!!!!******!!!!!! Error in http request", e);
		        response.setError(e);
		        handleError( response);
		     }
	     }
      finally
      {
          
          // Runs on every path, cancel included. An exception from disconnect() is only logged, so
          // it never hides the outcome already reported.
          if (urlConnection != null) {

              try {
                  urlConnection.disconnect();
              }
              catch (Exception ex) {
                  EPOCLogger.e(ex);
              }
          }  
      }
    }

}
