/*
 * Reports a response status code the caller cannot handle, keeping the code separate from the
 * message. It extends Exception directly, so EPOCException's network and storage checkers return
 * false for it.
 */
package com.melsanex.epocexception;

public class EPOCUnsupportedResponseCodeException extends Exception {
	private static final long serialVersionUID = -85146648086579068L;
	private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Builds a default message that includes the code, so 418 gives "Response status code (418)
     * not supported".
     */
    public EPOCUnsupportedResponseCodeException(int statusCode) {
        super("Response status code (" + statusCode + ") not supported");
        this.statusCode = statusCode;
    }

    public EPOCUnsupportedResponseCodeException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public EPOCUnsupportedResponseCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public EPOCUnsupportedResponseCodeException(int statusCode, Throwable cause) {
        super("Response status code (" + statusCode + ") not supported", cause);
        this.statusCode = statusCode;
    }


}
