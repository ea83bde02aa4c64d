package com.melsanex.stm.io.net;

import com.melsanex.directory.integration.RequestInterface;
import com.melsanex.directory.integration.ResponseInterface;
import com.melsanex.epocweb.EPOCWebServiceInvocation;
import com.melsanex.logger.EPOCLogger;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This is a specific implementation of the {@link NetworkRequest} object that
 * allows for making bridged requests between a package module and the STM.
 */
public class NetReqNetworkBridge extends NetworkRequest {

    /**
     * Either may be null: without a request no URL is built, and without a handler the response
     * data is dropped.
     */
    private ResponseInterface mResponse = null;
    private RequestInterface mRequest = null;

    /**
     * Creates a new instance of a bridged {@link NetReqNetworkBridge} object,
     * having a given {@link RequestInterface} implemention (that provides at
     * least the URL to hit), and the {@link ResponseInterface} handler (that
     * handles the response itself.
     *
     * @param request
     * @param response
     */
    public NetReqNetworkBridge(RequestInterface request, ResponseInterface response) {
        mResponse = response;
        mRequest = request;
    }

    @Override
    protected String getBaseUrlString() {
        // The full URL comes from the RequestInterface in makeUrl, so there is no base URL to
        // offer.
        return null;
    }

    @Override
    public URL makeUrl() {
        URL url = null;
        if (mRequest != null) {
            try {
                // Any URL error is logged and leaves url null.
                url = new URL(mRequest.getUrl());
            } catch (URISyntaxException e) {
                EPOCLogger.e("NetReqNetworkBridge: Wrong uri format", e);
            } catch (MalformedURLException e) {
                EPOCLogger.e("NetReqNetworkBridge: Malformed url format", e);
            }
        }
        return url;
    }

    @Override
    public Object processResponse(String responseData) {
        try {
            // Check the handler
            if (mResponse != null) {
                // Process the response data
                mResponse.handleResponse(responseData);
            }
        } catch (Exception e) {
            // Perform error handling
            mResponse.handleError(e);
            EPOCLogger.e("NetReqNetworkBridge.processResponse, exception + " + e.getMessage());
        }

        // Always returns null; the handler is the only consumer, so an async listener receives
        // null as its result.
        return null;
    }

    /**
     * true runs the call on the calling thread and blocks it; false queues it through OkHttp, and
     * the result arrives via processResponse.
     */
    public void send(boolean synch) {
        if (!synch) {
            this.send();
        } else {
            this.synchronousSend();
        }
    }

    private void synchronousSend() {

        // With a null URL nothing is sent and the handler is not called.
        URL url = this.makeUrl();
        if (url != null) {
            EPOCWebServiceInvocation mInvocation = EPOCWebServiceInvocation.invocationWithURL(url);

            // Stays null when the call reports failure or throws, and the handler is still called
            // with that null.
            String response = null;
            try {
                boolean requestSuccess = mInvocation.makeSynchronousRequest();

                if (requestSuccess) {
                    response = mInvocation.responseString();
                }

            } catch (Exception e) {
                // Perform error handling
                EPOCLogger.e("NetReqNetworkBridge.synchronousSend, exception", e);
            }

            try {
                // Process the request using the response handler object
                if (mResponse != null) {
                    mResponse.handleResponse(response);
                }
            } catch (Exception e) {
                // Perform error handling
                mResponse.handleError(e);
                EPOCLogger.e("NetReqNetworkBridge.synchronousSend, exception + " + e.getMessage());
            }
        }
    }

}
