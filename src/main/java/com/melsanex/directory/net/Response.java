/*
 * Base class that parses one service reply and reports it to a listener. The transport calls
 * handleResponse with the body or handleError with the failure. On the success path, the
 * subclass's processResponse turns the stored JSON into a NetError. Both paths end in
 * notifyListenerInvocationFinished. That call posts the callback to the main thread through
 * DirectoryUtils unless setIsAsynchronousCallback(true) was called, in which case it runs directly
 * on the calling thread.
 */
package com.melsanex.directory.net;

import com.melsanex.directory.integration.ResponseInterface;
import com.melsanex.directory.net.NetError.NetErrorCode;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

public abstract class Response implements ResponseInterface 
{
	WebServiceInvocationListener mListener;
	protected String mResponseJsonString;
	private boolean mIsAsynchronousCallback = false; 
	
	private int id;
	
	public int getId() {
		return id;
	}

	public void setIsAsynchronousCallback(boolean isAsyncCallback)
	{
		mIsAsynchronousCallback = isAsyncCallback;
	}
	
	private Throwable error;
	
	public Throwable getError() {
		return error;
	}

	public String getResponseJsonString() {
		return mResponseJsonString;
	}
	
	public Response(WebServiceInvocationListener listener) 
	{
		mListener = listener;
	}
	
	public Response(WebServiceInvocationListener listener, int id) 
	{
		mListener = listener;
		this.id = id;
	}

	public void handleError(final Throwable error) 
	{
		this.error = error;
		taskFailed(this.error);
	}

	public void handleResponse(String jsonString) throws Exception 
	{
		// Stored before processResponse runs, because subclasses read the body from
		// mResponseJsonString.
		mResponseJsonString = jsonString;
		try {
			NetError error = processResponse();
			taskExecuted(error);
		} catch (Exception e) {
			EPOCLogger.d(this, "!! Reponse.handleResponse() catch and throw exception!");
			throw e;
		}
	}

	/** 
	 * Sub Classes have to implement this method to process the JSON string and to get the object
	 */
	public abstract NetError processResponse();
	
	protected void taskExecuted(NetError error)
	{		
		if (mListener != null)
		{
			notifyListenerInvocationFinished(mListener, error);
		}
	}

	/**
	 * With no listener, the throwable is only kept for getError.
	 */
	private void taskFailed(Throwable error) 
	{
		if (mListener != null) 
		{
			NetErrorCode errorCode = getErrorCode(error);
            NetError netError = new NetError(errorCode);
            // The exception's own text replaces the code's default message, so the listener sees,
            // for example, "Read timed out".
            if (error.getMessage() != null) {
                netError.setMessage(error.getMessage());
            }
            
			notifyListenerInvocationFinished(mListener, netError);
		}
	}

	protected NetErrorCode getErrorCode(Throwable error) 
	{
		// Only an exact timeout class maps to 173; every other throwable maps to 161.
		NetErrorCode errorCode = NetErrorCode.EpocGeneralError;

		if (isTimeoutError(error))
			errorCode = NetErrorCode.EpocTimeoutError;

		return errorCode;
	}

	protected void notifyListenerInvocationFinished(
			final WebServiceInvocationListener listener, final NetError netError) {
		if (listener == null)
			return;

		// False by default, so callbacks go through the main thread unless a caller opts out.
		if (mIsAsynchronousCallback) {
			listener.invocationDidFinish(this, netError);
		} else {
			DirectoryUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.invocationDidFinish(Response.this, netError);
				}
			});
		}
	}

	/**
	 * This compares exact classes, so subclasses of SocketTimeoutException or TimeoutException are not
	 * counted as timeouts.
	 */
	private boolean isTimeoutError(Throwable error)
	{
		Class<?> type = error.getClass();
		
		if ((type == SocketTimeoutException.class)
			|| (type == TimeoutException.class))
			return true;
		
		return false;
	}
}
