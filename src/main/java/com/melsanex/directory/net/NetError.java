/*
 * Represents the outcome of a network call as a code from a fixed enum, where each code carries a
 * numeric value and a default user-facing message. An instance may also hold a message that
 * replaces the code's default. getMessage and toString use that message first and fall back to the
 * code's text. errorOccurred and isEpocErrorNone both compare against EpocEssNoError but treat
 * null differently: a null code counts as an error, and a null NetError is never reported as
 * error-free.
 */
package com.melsanex.directory.net;

public class NetError {


    /**
     * Numbers and messages are not one-to-one: EpocDataPayloadError (172) reuses the general
     * message, and EpocTimeoutError (173) reuses the network message.
     */
    public enum NetErrorCode {
        EpocEssNoError(0, EpocEssNoErrorString),
        EpocAuthFailedError(3, kEpocAuthFailedError),
        EpocEssPasswordTokenIsNil(150, kEpocEssPasswordTokenIsNil),
        EpocEssPasswordTokenNotAccepted(151, kEpocEssPasswordTokenNotAccepted),
        EpocEssNetworkError(160, kEpocGeneralNetworkErrorMsg),
        EpocGeneralError(161, kEpocGeneralErrorMsg),
        EpocEssOutOfSpaceError(162, kEpocOutOfSpaceErrorMsg),
        EpocEssDatabaseError(163, kEpocDatabaseErrorMsg),
        EpocDataPayloadError(172, kEpocGeneralErrorMsg),
        EpocTimeoutError(173, kEpocGeneralNetworkErrorMsg),
        EpocTheftError(174, kEpocTheftError),
        EpocStolenError(175, kEpocStolenError);
        
        private final long errorCode;
        private String errorMsg;
        
        
        public long getCode() { return errorCode; }
        public String getMessage() { return errorMsg; }
        
        private NetErrorCode(long errorCode, String errorMsg)
        {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
        
        @Override
        public String toString()
        {
            // Produces, for example, "EpocTimeoutError, 173, " followed by the general network
            // message.
            return name() + ", " + errorCode + ", " + errorMsg;
        }
        
        public String toStringWithoutMessage()
        {
            return name() + ", " + errorCode;
        }
    }
    
    
    
    
    
    private static final String EpocEssNoErrorString                        = "No error has occured";

	
	private static final String kEpocAuthFailedError                        = "User authentication failed ";
    
	
	private static final String kEpocGeneralNetworkErrorMsg					= "A network error has occurred. If the error persists, please contact Example Support for assistance at 555-010-0199 or support@support.example.";
	
	/**
	 * The constructor and setErrorCode accept any value, including null.
	 */
	private NetErrorCode mErrorCode;
	
	// optional message override (otherwise taken from mErrorCode.getMessage())
	private String mMessage;
	
	private static final String kEpocDatabaseErrorMsg = "A database error has occurred.";
	
	private static final String kEpocEssPasswordTokenIsNil =  "Essentials Password Token returned nil for 'token' field.";
	
	private static final String kEpocEssPasswordTokenNotAccepted =  "Essentials Password Token is not accepted.";
	
	private static final String kEpocGeneralErrorMsg						= "An error has occurred. If the error persists, please contact Example Support for assistance at 555-010-0199 or support@support.example.";
	
	private static final String kEpocOutOfSpaceErrorMsg						= "An out of storage space error has occurred. Please free some space on SDCard. If the error persists, please contact Example Support for assistance at 555-010-0199 or support@support.example.";
	
	private static final String kEpocTheftError								= "User profile Theft error";
	
	private static final String kEpocStolenError							= "User profile Stolen error";
	
	
	public NetError(NetErrorCode initErrorCode)
	{
		mErrorCode = initErrorCode;
	}
	
	public void setErrorCode(NetErrorCode errorCode)
	{
	    mErrorCode = errorCode;
	}
	
	public NetErrorCode getErrorCode() {
        return mErrorCode;
    }
	
	public void setMessage(String message)
	{
	    mMessage = message;
	}
    
    /**
     * Precedence is the override message, then the code's default message, then the empty string
     * when both are null.
     */
    public String getMessage() {
        String errorMessage = "";
        
        if (mMessage != null)
        {
            return mMessage;
        }
        
        if (mErrorCode != null)
        {
            return mErrorCode.getMessage();
        }

        return errorMessage;
    }
    
	
	public boolean errorOccurred()
	{
		// Any other code counts as an error, and so does a null code.
		return (mErrorCode != NetErrorCode.EpocEssNoError);
	}
	
	@Override
	public String toString()
	{
	    // When an override is set, it replaces the code's message, giving for example
	    // "EpocGeneralError, 161, Read timed out".
	    if (mMessage != null)
	        return mErrorCode.toStringWithoutMessage() + ", " + mMessage;
	    
	    return mErrorCode.toString();
	}
	
	public static NetError newNoError()
	{
		return new NetError(NetErrorCode.EpocEssNoError);
	}
	
	public static boolean isEpocErrorNone(NetError netError) 
	{
		// A missing result returns false, so callers cannot mistake null for success.
		if(netError == null)
			return false;
		
		return netError.getErrorCode() == NetErrorCode.EpocEssNoError;
	}
}
