package com.melsanex.epocweb;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCWebServiceInvocationDelegate.EPOCWebServiceInvocationEventType;
import com.melsanex.logger.EPOCLogger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//! A class for invoking web services using GET, POST, PUT, etc..
/*!
 Post data can be passed as a map.  For POST requests it is converted
 to JSON and passed to the service as UTF8 encoded data.

 You can also send custom data as an array of bytes.
 */

public class EPOCWebServiceInvocation implements EPOCDownloadManagerDelegate
{
	/**
	 * HTTP method names are compared case-sensitively, so callers should pass these constants
	 * rather than their own strings.
	 */
	static public final String kHTTPRequestMethodGET = "GET";
	static public final String kHTTPRequestMethodPOST = "POST";
	static public final String kHTTPRequestMethodHEAD = "HEAD";
	static public final String kHTTPRequestMethodPUT = "PUT";
	
	//! Whatever you want it to be.  Used to identify the invocation in log messages.
	int tag;  
	//! Whatever you want it to be.  Used to identify the invocation in log messages.
	String tagText;
	
	int numberOfRetries;

	//! The default timeout interval is 30 seconds. You can modify this value as required.
	int timeoutInterval = 30 * 1000;
	URL url;
	String method;
	//! The data, in bytes, to send in the body of the request.
	byte[] postData;
    
    //! Optional delegate used to respond to various events
    EPOCWebServiceInvocationDelegate delegate;

	public void setTimeoutInterval(int timeoutInterval)
	{
		this.timeoutInterval = timeoutInterval;
	}	

	boolean reportProgress;
	int httpStatusCode;
	byte[] responseData = null;
	String responseStringEncoding = "UTF-8";
	boolean isCancelable = false;
	EPOCDownloadManager manager = null;

	String contentType;

    /**
     * Returns tagText when set, otherwise the numeric tag as text, so log messages always carry an
     * identifier.
     */
    public String tagText()
    {
        String theTagText = this.tagText;
        if (theTagText != null)
        {
            return theTagText;
        }

        return "" + this.tag;
    }

	/**
	 * Decodes responseData with responseStringEncoding, UTF-8 by default. Returns null when no
	 * response body is stored or the charset is unknown; the encoding failure is logged, not
	 * thrown.
	 */
	public String responseString()
	{
        String result = null;
		try 
		{
			if (responseData != null)
				result = new String(responseData, responseStringEncoding);
		} catch (UnsupportedEncodingException e) 
		{
			EPOCLogger.e(e);
		}
        return result;
	}

    /**
     * Same as responseString(), but with a charset chosen by the caller. Null on missing data or
     * an unknown charset name.
     */
    public String responseStringWithEncoding(String encoding)
    {
        String result = null;
        try
        {
            if (responseData != null)
                result = new String(responseData, encoding);
        } catch (UnsupportedEncodingException e)
        {
            EPOCLogger.e(e);
        }
        return result;
    }


    /**
     * Returns null instead of throwing when the body is missing or is not a JSON object; both
     * cases are logged.
     */
    public JSONObject responseJSONObject()
    {
		JSONObject responseJSONObject = null;

		try
		{
			responseJSONObject = new JSONObject(responseString());
		} 
		catch (JSONException ex)
		{
			EPOCLogger.e(ex);
		} 
		catch (NullPointerException ex)
		{
			EPOCLogger.e(ex);
		}

		return responseJSONObject;
	}

	//! Creates and returns an EPOCWebServiceInvocation object.
	static public EPOCWebServiceInvocation invocationWithURL(URL url, String method, byte[] postData)
	{
		return (new EPOCWebServiceInvocation(url, method, postData));
	}

	//! Creates and returns an EPOCWebServiceInvocation object.
	static public EPOCWebServiceInvocation invocationWithURL(URL url, String method, HashMap<String, Object> postParams)
	{
		// Only POST turns the map into a body: JSON text encoded as UTF-8. For any other method
		// the map is dropped and the request has no body.
		byte[] params = null;
		// method must be non-null. "post" in lower case does not match and gets no body.
		if (method.equals(kHTTPRequestMethodPOST) == true)
		{
			String paramsString = EPOCJSONUtils.JSONRepresentationAsString(postParams);

			try {
				params = paramsString.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				EPOCLogger.e(e);
			}

		}
		else if (postParams != null)
		{
			EPOCLogger.d("EPOCWebServiceInvocation: POST params should not be passed for method " + method);
		}

		return (EPOCWebServiceInvocation.invocationWithURL(url, method, params));
	}

    //! Creates and returns a GET EPOCWebServiceInvocation object.
	static public EPOCWebServiceInvocation invocationWithURL(URL url)
	{
		return EPOCWebServiceInvocation.invocationWithURL(url, kHTTPRequestMethodGET, (byte[])null);
	}

    /**
     * Instances come only from invocationWithURL. Status stays 0 until a response arrives.
     */
    private EPOCWebServiceInvocation(URL url, String method, byte[] postData)
	{
		this.url = url;
		this.method = method;
		this.postData = postData;
		reportProgress = true;
		httpStatusCode = 0;
	}
    
	public void setDelegate(EPOCWebServiceInvocationDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * To be invoked while already on a thread.
	 */
	public boolean makeSynchronousRequest() throws EPOCException
	{
		// Blocks the calling thread until the download ends. Each call gets a fresh descriptor and
		// manager, with this object as the manager's delegate.
		EPOCDownloadDescriptor downloadDescriptor = EPOCDownloadDescriptor.downloadDescriptor(this.timeoutInterval);
		downloadDescriptor.url = this.url;
		downloadDescriptor.method = this.method;
    	downloadDescriptor.postData = this.postData;
    	
    	this.manager = EPOCDownloadManager.downloadManager();
		this.manager.downloadDescriptor = downloadDescriptor;
		this.manager.delegate = this;
		
		// this blocks
		boolean finished = this.manager.download();

		// An error recorded on the descriptor takes precedence: the caller gets an exception
		// rather than the boolean result.
		if (this.manager.downloadDescriptor.error != null)
			throw new EPOCException(this.manager.downloadDescriptor.error, "Network call error", 3, this.getClass().getName(), "makeSynchronousRequest");
		
		return finished;
	}

	private void notifyDelegateWithEventType(EPOCWebServiceInvocationEventType eventType, Throwable error) {
		if (this.delegate != null)
		{
			this.delegate.invocationDidFinish(this, eventType, error);
		}
	}

	/**
	 * Starts the request on the download manager's thread.
	 */
	public void startAsynchronousRequest() {
		// Lets cancelAsynchronousRequest know that a manager is running and can be cancelled.
		this.isCancelable = true;
		EPOCDownloadDescriptor downloadDescriptor = EPOCDownloadDescriptor.downloadDescriptor(this.timeoutInterval);
		downloadDescriptor.url = this.url;  // reset the URL.
		downloadDescriptor.method = this.method;
    	downloadDescriptor.postData = this.postData; // reset the data
    	
    	this.manager = EPOCDownloadManager.downloadManager();
		this.manager.downloadDescriptor = downloadDescriptor;
		this.manager.delegate = this;

		this.manager.downloadOnThread();
	}
	
	public void cancelAsynchronousRequest() 
	{
		// Whether or not a request was active, cancel resets the status to 0 and sends Canceled to
		// the delegate.
		if (this.isCancelable == true)
		{
			if(this.manager != null)	
				this.manager.cancelDownload();
            EPOCLogger.d("EPOCWebServiceInvocation: " + tagText() + ": cancel invoked while the HTTP request was active.  Just canceled the HTTP request.");
		}
		else
		{
            EPOCLogger.d("EPOCWebServiceInvocation: " + tagText() + ": cancel invoked while the HTTP request was NOT active.");
		}

		this.httpStatusCode = 0;
		
		notifyDelegateWithEventType(EPOCWebServiceInvocationEventType.EPOCWebServiceInvocationEventTypeCanceled, null);
	}

	//-- Download Manager Delegate
	@Override
	public void updatedDownloadSize(int downloadSize) {
		 // Progress callbacks are forwarded only when a delegate is set, and may arrive off the
		 // main thread.
		 if(this.delegate != null)
			 this.delegate.updatedDownloadSize(downloadSize);
		
	}

	@Override
	public void updatedDownloadProgress(float progress) 
	{
		if(this.delegate != null)
			this.delegate.updatedDownloadProgress(progress);
	}
	
	@Override
	public void handleResponse(EPOCResponse response, String contentType) throws Exception
	{
		// Body, content type and status are stored before the delegate is notified, so the
		// delegate can read them inside its callback.
		this.responseData = response.getData();
		this.contentType = contentType;
		this.httpStatusCode = response.statusCode;
		notifyDelegateWithEventType(EPOCWebServiceInvocationEventType.EPOCWebServiceInvocationEventTypeCompleted, null);
	}

	@Override
	public void handleError(EPOCResponse response) 
	{
		// On failure only the status code is updated; responseData keeps whatever it held before.
		this.httpStatusCode = response.statusCode;
		notifyDelegateWithEventType(EPOCWebServiceInvocationEventType.EPOCWebServiceInvocationEventTypeFailed, response.getError());		
	}

	@Override
	public void handleError(Throwable error)
	{
		notifyDelegateWithEventType(EPOCWebServiceInvocationEventType.EPOCWebServiceInvocationEventTypeFailed, error);
	}
}
