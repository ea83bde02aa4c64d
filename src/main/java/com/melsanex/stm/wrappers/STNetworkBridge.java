/*
 * Network bridge used by the directory integration: it reports the base host with the URL scheme
 * removed and sends requests through NetReqNetworkBridge. Empty responses are always accepted, and
 * the caller chooses either a normal send or an immediate send.
 */
package com.melsanex.stm.wrappers;

import com.melsanex.directory.integration.NetworkBridge;
import com.melsanex.directory.integration.RequestInterface;
import com.melsanex.directory.integration.ResponseInterface;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetReqNetworkBridge;
import com.melsanex.stm.util.STMUtil;

public class STNetworkBridge implements NetworkBridge {

	@Override
	public String getBaseHost() {
		String url = STMUtil.getUrl(STMUtil.URL_BASE);
		// The replace call removes every occurrence of the scheme text in the URL, not just the
		// leading one.
		if(url.startsWith("https://")) {
			EPOCLogger.e("Starts with https://");
			url = url.replace("https://", "");
		} else if(url.startsWith("http://")) {
			EPOCLogger.e("Starts with http://");
			url = url.replace("http://", "");
		}
		return url;
	}
	@Override
	public void invokeWebService(RequestInterface request,
			ResponseInterface response, boolean isOverride) {
		NetReqNetworkBridge bridge = new NetReqNetworkBridge(request, response);
		bridge.setCanProcessEmptyResponse(true);
		bridge.send(isOverride);
	}

	@Override
	public void invokeWebService(RequestInterface request,
			ResponseInterface response, boolean isOverride,
			boolean makeCallNow) {
		NetReqNetworkBridge bridge = new NetReqNetworkBridge(request, response);
		bridge.setCanProcessEmptyResponse(true);
		// An immediate send calls sendNow, which ignores isOverride; a normal send passes
		// isOverride to send.
		if(makeCallNow){
			bridge.sendNow();
		}
		else {
			bridge.send(isOverride);
		
		}
		
	}

}
