/*
 * Signals that no authentication exists, so callers can catch it apart from other EPOCExceptions.
 * Both constructors pass their arguments straight to EPOCException, and the String one leaves the
 * type unset.
 */
package com.melsanex.epocexception;

/**
 * Exceptions only catchable when authentication does not exist. 
 */
public class EPOCNoAuthFoundException extends EPOCException {

	private static final long serialVersionUID = -4528518652343962956L;
	
	@Deprecated
	public EPOCNoAuthFoundException(Throwable realException, String reason, int id, String className, String methodName) {
		super(realException, reason, id, className, methodName);
	}
	
	public EPOCNoAuthFoundException(Throwable realException, EPOCType type, int id, String className, String methodName) {
		super(realException, type, id, className, methodName);
	}
	
	
}
