package com.melsanex.directory.integration;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * This interface establishes the methods available to be called on each request processed by the Provider Directory.
 *
 */
public interface RequestInterface {

    /**
     * Building the URL may fail with URISyntaxException, which callers must handle.
     */
    String getUrl() throws URISyntaxException;

    boolean isPost();

    Map<String, String> getPostParams();

    /**
     * Raw POST body, separate from getPostParams.
     */
    byte[] getPostData();

    boolean isMultipartImageRequest();

    String getImageUri();

    int getHttpConnectionTimeout();

    int getSocketTimeout();

    boolean printExtendedDebuggingInfo();

    boolean isEpocServiceRequest();

    long getLoggingId();
}
