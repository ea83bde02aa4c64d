package com.melsanex.directory.integration;

/**
 * This interface establishes the handlers available to process server responses within the Provider Directory.
 *
 */
public interface ResponseInterface {

    /**
     * Processing may throw any exception, including checked ones, so callers must catch Exception.
     */
    void handleResponse(String responseString) throws Exception;

	void handleError(Throwable throwable);
}
