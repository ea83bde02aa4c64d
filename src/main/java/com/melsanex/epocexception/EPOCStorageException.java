package com.melsanex.epocexception;

/**
 * Exceptions specific to local storage errors.
 * General exception storage issue checkers will return positive if their super exceptions are these. 
 */
public class EPOCStorageException extends EPOCException {

	private static final long serialVersionUID = -8601190278098737349L;
	
	@Deprecated
	public EPOCStorageException(String reason, int id, String className, String methodName) {
		super(null, reason, id, className, methodName);
	} 

	/**
	 * No cause is kept. isOutOfSpaceException returns true for any instance of this type.
	 */
	public EPOCStorageException(EPOCType type, int id, String className, String methodName) {
		super(null, type, id, className, methodName);
	}
	
	
}
