package com.melsanex.epocexception;

/**
 * Exceptions specific to network errors. 
 * General exception network connection issue checkers will return positive if their super exceptions are these. 
 */
public class EPOCNetException extends EPOCException {

	private static final long serialVersionUID = -4698275804998222836L;

	@Deprecated
	public EPOCNetException(String reason, int id, String className, String methodName) {
		super(null, reason, id, className, methodName);
		
	}

	/**
	 * No cause is kept. isNetworkException returns true for this type itself, so it needs no
	 * cause.
	 */
	public EPOCNetException(EPOCType type, int id, String className, String methodName) {
		super(null, type, id, className, methodName);
		
	}
	
	
	
}
