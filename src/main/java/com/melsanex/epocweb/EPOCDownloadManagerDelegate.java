package com.melsanex.epocweb;

/**
 * Receives the progress and result of a download run by an EPOCDownloadManager.
 */
public interface EPOCDownloadManagerDelegate
{
	public void updatedDownloadSize(int downloadSize);

	public void updatedDownloadProgress(float progress);

	public void handleResponse(EPOCResponse response, String contentType) throws Exception;

	public void handleError(EPOCResponse response);

	public void handleError(Throwable error);
}
