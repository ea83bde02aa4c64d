/*
 * Carries a bad-JSON parse failure together with the offending string, and tracePrint adds an
 * "error String is" line after the id.
 */
package com.melsanex.epocexception;

/**
 * Extra verbosity for error string reporting is useful for debugging and logging.
 * @see EPOCException
 */
public class EPOCJSONException extends EPOCException {
	
	private static final long serialVersionUID = -6022862427988110780L;
	private String jsonErrorString;

	/**
	 * @param realException
	 * @param id
	 * @param className
	 * @param methodName
	 */
	public EPOCJSONException(Throwable realException, int id, String className, String methodName){
		// jsonErrorString stays null here, so tracePrint prints "error String is null"; unlike the
		// other two constructors, nothing is logged on creation.
		super(realException,  EPOCType.ERROR_BAD_JSON_DATA, id, className, methodName);
	} 
	
	public EPOCJSONException(Throwable realException, int id, String className, String methodName, String jsonErrorString){
		super(realException,  EPOCType.ERROR_BAD_JSON_DATA, id, className, methodName);
		this.jsonErrorString = jsonErrorString;
		// Logs and prints stack traces as soon as the object is built, whether or not it is later
		// thrown or caught.
		print();
	}
	
	public EPOCJSONException(Throwable realException, EPOCType type, int id, String className, String methodName, String jsonErrorString){
		super(realException,  type, id, className, methodName);
		this.jsonErrorString = jsonErrorString;
		print();
	}
	
	@Override
	public String tracePrint(){
		String p = " Exception: "+reasonDisplayToUser+"\n"
				+"created in class "+className+"\n"
				+"in method "+methodName+"\n"
				+"id is "+errorID+"\n"
				+"error String is "+jsonErrorString;
		if (realException!=null)
			p = p +"\n"+"original exception is: "+realException.getMessage();
		return p;
	}

}
