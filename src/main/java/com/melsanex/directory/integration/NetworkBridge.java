package com.melsanex.directory.integration;

/**
 * Interface that establishes the way the Provider Directory interacts with network configuration and HTTP requests.
 *
 */
public interface NetworkBridge {

	String getBaseHost();
	/**
	 * doPost selects POST. The four-argument form can also bypass SSL pinning for a single
	 * request.
	 */
	void invokeWebService(RequestInterface request, ResponseInterface responseHandler, boolean doPost);
	void invokeWebService(RequestInterface request, ResponseInterface responseHandler, boolean doPost, boolean bypassSSLPinning);
}
