package com.melsanex.epocweb;

/**
 * Receives the result of an EPOCWebServiceInvocation. The error argument is passed only with
 * Failed events; Completed and Canceled always pass null.
 */
public interface EPOCWebServiceInvocationDelegate 
{
	public enum EPOCWebServiceInvocationEventType
    {
         EPOCWebServiceInvocationEventTypeCompleted,  //!< The webservice invocation was executed and no errors occurred.
         EPOCWebServiceInvocationEventTypeFailed,     //!< An error occurred while executing the webservice and the error could not be retried.
         /**
          * Canceled is also sent when cancel is called while no request is active.
          */
         EPOCWebServiceInvocationEventTypeCanceled //<! The webservice invocation was canceled. Only applies to asychronous requests.
    };
    
    /**
	 * Invoked when response has completed being downloaded, or if an error has occurred.  Use the event type (2nd param)
	 * to determine which it is.
	 */
	public void invocationDidFinish(EPOCWebServiceInvocation invocation, EPOCWebServiceInvocationEventType eventType, Throwable error);
	
	//! Callback invoked when the download size is getting updated.
	/*! This method *may* not be called on the controller's main thread.  It is still up to the delegate to ensure that it handles this
	 invocation in a thread-safe manner.
	 
	 \param downloadSize [in] the total size of the download.
	 */
	public void updatedDownloadSize(int downloadSize);

	//! Callback invoked when progress has been made while downloading the response.
	/*! This method *may* not be called on the
	 controller's main thread.  It is still up to the delegate to ensure that it handles this
	 invocation in a thread-safe manner.

	 \param progress [in] the percentage of the data downloaded.
	 */
	public void updatedDownloadProgress(float progress);
		
}
