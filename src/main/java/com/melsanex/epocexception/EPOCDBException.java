/*
 * Wraps a database failure in the EPOCException fields by passing every argument up unchanged; the
 * String form leaves the type unset, while the EPOCType form sets the message and the user-facing
 * flag.
 */
package com.melsanex.epocexception;

/**
 * Exceptions specific to SQLite database errors. 
 */
public class EPOCDBException extends EPOCException {

	private static final long serialVersionUID = -5535622047769211149L;

	
	@Deprecated
	public EPOCDBException(Throwable realException, String reason, int id, String className, String methodName) {
		super(realException, reason, id, className, methodName);
	}
	
	public EPOCDBException(Throwable realException, EPOCType type, int id, String className, String methodName) {
		super(realException, type, id, className, methodName);
	}
	
	
	
}
