/*
 * Carries the settings for one download, such as URL, method, body, target file, gzip and timeout.
 * It also holds the fields the download manager fills in afterwards: error, status code and
 * whether the body came back blank.
 */
package com.melsanex.epocweb;

import java.net.URL;

public class EPOCDownloadDescriptor {
	protected Object sourceObject;
	protected URL url;
	protected String method = EPOCRequest.METHOD_GET;
	protected String filePath;
	protected Throwable error = null;	
	protected boolean shouldUseGzip = true;
	protected int retryCount = 0;
	protected boolean hasBlankContent = false;
	protected int statusCode = 200;
	protected int timeoutInterval;
	protected byte[] postData = null;
	protected String postContentType = null;
	
	private EPOCDownloadDescriptor(int timeoutInterval) {
		super();
		this.timeoutInterval = timeoutInterval;
	}
	
	/**
	 * This is the only way to build a descriptor, since the constructor is private. Every other
	 * field keeps its default until it is set directly.
	 */
	public static EPOCDownloadDescriptor downloadDescriptor(int timeoutInterval) {
		return new EPOCDownloadDescriptor(timeoutInterval);
	}
}
