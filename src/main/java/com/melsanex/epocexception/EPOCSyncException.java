package com.melsanex.epocexception;

/**
 * Sync exceptions include the level of severity in which to deal with sync operations. 
 * Ignore, warn, retry and fatal are the levels of returns.
 * "Fatal" relates to the sync operation itself and not the app itself. 
 */
public class EPOCSyncException extends EPOCException {

	private static final long serialVersionUID = 7219366329013478702L;

	/**
	 * Expected to hold one of the LEVEL_ constants. It is 0, which matches none of them, until a
	 * public constructor or the setter assigns it.
	 */
	private int errorLevel;
	public static final int LEVEL_IGNORE = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_RETRY_IGNORE = 3; // Retries and ignores failures
	public static final int LEVEL_RETRY_FATAL = 4; // Retries and fails back to UI or the start of other process
	public static final int LEVEL_FATAL = 5;
	public static final int LEVEL_IGNORE_OR_FATAL = 10;

	/**
	 * Payload supplied by the caller. This class only stores it and hands it back.
	 */
	private Object errorObj;
	
	/**
	 * Leaves errorLevel at 0 and the type null. Callers must set the level themselves.
	 */
	protected EPOCSyncException(Throwable realException, String reason, int id, String className, String methodName) {
		super(realException, reason, id, className, methodName);
	}
	
	public EPOCSyncException(int errorLevel,Throwable realException, String reason, int id, String className, String methodName){
		this(realException, reason, id, className, methodName);
		this.errorLevel = errorLevel;
	}

	/**
	 * The id is always 0 and there is no cause.
	 */
	public EPOCSyncException(int errorLevel,String reason, String className, String methodName){
		this(null, reason, 0, className, methodName);
		this.errorLevel = errorLevel;
	}

	
	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public Object getErrorObj() {
		return errorObj;
	}

	public void setErrorObj(Object errorObj) {
		this.errorObj = errorObj;
	}
	
	
	

}
