/*
 * Callback that Response invokes with itself and the resulting NetError after handleResponse or
 * handleError.
 */
package com.melsanex.directory.net;

public interface WebServiceInvocationListener
{
	public void invocationDidFinish(Response epocGeneralResponse, NetError error);
	
}
