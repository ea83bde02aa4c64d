/*
 * Runs one download described by a descriptor and turns the asynchronous result into a blocking
 * boolean. download() starts a worker thread that builds an EPOCRequest in downloadOnThread and
 * runs an EPOCHttpTask with this object as its delegate. The task reports back through
 * handleResponse or handleError; these record success and clear threadLocked, while download()
 * polls that flag. When a delegate is set, the response goes to it. Without one, the body is
 * written to the descriptor's file path.
 */
package com.melsanex.epocweb;

import com.melsanex.logger.EPOCLogger;

public class EPOCDownloadManager implements EPOCHttpTaskDelegate {
	protected EPOCHttpTask httpTask = null;
	protected EPOCDownloadDescriptor downloadDescriptor;
	protected EPOCDownloadManagerDelegate delegate;
		
	/**
	 * The task reads this flag through continueTask(). It is cleared on cancel and as soon as a
	 * response or error arrives.
	 */
	private volatile boolean continueDownload;
	private int downloadedByteCount = 0;
	private volatile boolean downloadSucceeded = false;
	/**
	 * download() keeps polling while this is true. The result callbacks and stopDownloadThread are
	 * what release it.
	 */
	private volatile boolean threadLocked = false;	
	
	private EPOCDownloadManager() {
		super();
	}
	
	public static EPOCDownloadManager downloadManager() {
		return new EPOCDownloadManager();
	}
	
	private void resetConnection() {
		if (httpTask != null) {
			httpTask.cancel();
			httpTask = null;
		}
		
		continueDownload = true;
		downloadedByteCount = 0;
	}
	
	private void stopDownloadThread() {
		if (httpTask != null) {
			httpTask.cancel();
			httpTask = null;
		}
		threadLocked = false;
	}
	
	public void downloadOnThread() {
		resetConnection();
		continueDownload = true;
		
		// With no URL the attempt ends at once: downloadSucceeded stays false and download() is
		// released.
		if (downloadDescriptor.url == null) {
			stopDownloadThread();
			return;
		}
		
		EPOCRequest request = new EPOCRequest(downloadDescriptor.url, downloadDescriptor.shouldUseGzip, 
												  downloadDescriptor.timeoutInterval);
		
		if (downloadedByteCount > 0) {
			request.addHeader("Range", downloadedByteCount + "-");
		}
		
		if (downloadDescriptor.postData != null) {
			request.setPostData(downloadDescriptor.postData);
		}
		request.setMethod(downloadDescriptor.method);
		
		if (downloadDescriptor.postContentType != null) {
			request.setPostContentType(downloadDescriptor.postContentType);
		}
		
		
		httpTask = new EPOCHttpTask(request, this);
		httpTask.run();
	 }	
	
	/**
	 * Blocks the calling thread, checking every 100 ms until the worker releases threadLocked. An
	 * interrupt is only logged, and polling goes on.
	 */
	public boolean download() {
		threadLocked = true;
		downloadSucceeded = false;
		new Thread(new Runnable() {
			public void run() {
				downloadOnThread();
			}
		}).start();

		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				EPOCLogger.e(e);
			}
			if (!threadLocked) {
				break;
			}
		}

		return downloadSucceeded;
	}
	
	/**
	 * Clears the flag the task polls, cancels the task and releases download(), which then returns
	 * whatever downloadSucceeded holds.
	 */
	public void cancelDownload() {
		continueDownload = false;
		stopDownloadThread();
	}
	
	/**
	 * A null or empty body counts as failure. With a delegate, the failure goes to the delegate.
	 * Without one, it is logged and recorded on the descriptor as an error with hasBlankContent
	 * set. A failed file save is rethrown, and the finally block releases download() on every
	 * path.
	 */
	public void handleResponse(EPOCResponse response, String info) throws Exception {  
		continueDownload = false;
		try {
			byte[] data = response.getData();
			if (delegate != null) {
				if (data == null || data.length == 0) {
					delegate.handleError(new EPOCWebExceptionNoData(1, this.getClass().getName(), "handleResponse", downloadDescriptor.url.toString()));
					downloadSucceeded = false;
				} else {
					downloadSucceeded = true;
					delegate.handleResponse(response, info);
				}
			} else {
				if (data == null || data.length == 0) {
					EPOCLogger.e("failed to download " + downloadDescriptor.url.toString());
					downloadDescriptor.error = new EPOCWebExceptionNoData(2, this.getClass().getName(), "handleResponse", downloadDescriptor.url.toString());
					downloadDescriptor.hasBlankContent = true;
					downloadSucceeded = false;
				} else {
					downloadSucceeded = true;
					try {
						EPOCFileUtils.saveBinaryDataToFile(downloadDescriptor.filePath, data);
					}  catch (Exception e) {
						EPOCLogger.e(e);
						downloadSucceeded = false;
						throw e;
					}
				}
			}
		} finally {
			threadLocked = false;
		}
	}

	/**
	 * Copies the response's error and status code into the descriptor before passing the response
	 * on, so callers without a delegate can still inspect them.
	 */
	public void handleError(EPOCResponse response) {
		continueDownload = false;
		downloadDescriptor.error = response.getError();
		downloadSucceeded = false;
		downloadDescriptor.statusCode = response.getStatusCode();
		try {
			if (delegate != null) {
				delegate.handleError(response);
			}
		} finally {
			threadLocked = false;
		}
	}
	
	public boolean continueTask() {
		return continueDownload;
	}

	public void updateDownloadSize(int size) {
		if (delegate != null) {
			delegate.updatedDownloadSize(size);
		}
	}

	public void updateDownloadProgress(float amount) {
		if (delegate != null) {
			delegate.updatedDownloadProgress(amount);
		}		
	}
}
