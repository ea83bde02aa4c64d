package com.melsanex.epocweb;

/**
 * Receives the progress and result of an EPOCHttpTask. continueTask is asked while the response
 * is read; returning false stops the read.
 */
public interface EPOCHttpTaskDelegate
{
	public void handleResponse(EPOCResponse response, String contentType) throws Exception;

	public void handleError(EPOCResponse response);

	public boolean continueTask();

	public void updateDownloadSize(int size);

	public void updateDownloadProgress(float amount);
}
