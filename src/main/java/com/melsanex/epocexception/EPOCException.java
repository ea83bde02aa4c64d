/*
 * Base checked exception that records a cause, a user message, an id, and the class and method
 * where it was built, with EPOCType supplying a preset message and a user-facing flag. The getters
 * for reason, message and visibility first call checkType, which falls back to GENERIC when no
 * type was set. tracePrint and print turn the fields into log output, and the static checkers
 * classify a Throwable by walking down the realException chain of nested EPOCExceptions.
 */
package com.melsanex.epocexception;

import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import com.melsanex.logger.EPOCLogger;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public class EPOCException extends Exception {

	/**
	 * Change it whenever the changes in class made need to be incompatible with the previous versions
	 */
	private static final long serialVersionUID = -1805663620900813693L;
	protected int errorID;
	protected Throwable realException;
	protected String className;
	protected String methodName;
	protected String reasonDisplayToUser;
	protected String msgDisplayToUser;
	protected boolean displayToUser = false;
	
	protected EPOCType excType = null;
	
	public EPOCException() {
		// fall-back type when no other information is given
		this.excType = EPOCType.GENERIC;
	}
	
	/**
	 * Passes the type's message to Exception as the detail message as well, so getMessage and
	 * reasonDisplayToUser match; a null type throws NullPointerException here.
	 */
	public EPOCException(Throwable realException, EPOCType type, int id, String className, String methodName){
		super(type.getExcMessage(), realException);
		this.realException = realException;
		this.excType = type;
		this.reasonDisplayToUser = type.getExcMessage();
		this.displayToUser = type.isUserFacing();
		this.errorID = id;
		this.className = className;
		this.methodName = methodName;
	}
	
	/**
	 * excType stays null here, so the first call to getReasonDisplayToUser, getMsgDisplayToUser or
	 * isDisplayToUser sets GENERIC and replaces this custom reason with GENERIC's message.
	 */
	public EPOCException(Throwable realException, String customReasonDisplayToUser, int id, String className, String methodName){
		super(customReasonDisplayToUser, realException);
		this.realException=realException; 
		this.reasonDisplayToUser =customReasonDisplayToUser;
		this.errorID=id; 
		this.className=className; 
		this.methodName=methodName;
	}
	
	/**
	 * Builds four lines, so id 7 makes the last one "id is 7", and adds a fifth line with the
	 * cause's message only when a cause is stored.
	 */
	public String tracePrint(){
		String p =  " Exception: "+reasonDisplayToUser+"\n"
				+"created in class "+className+"\n"
				+"in method "+methodName+"\n"
				+"id is "+errorID;
		if (realException!=null)
			p = p +"\n"+"original exception is: "+realException.getMessage();
		return p;
	}
	
	public void print(){
		EPOCLogger.d(tracePrint());
		this.printStackTrace();
		if (realException!=null)
			realException.printStackTrace();
	}

	public String getMsgDisplayToUser() {
		checkType();
		
		return msgDisplayToUser;
	}

	public void setMsgDisplayToUser(String msgDisplayToUser) {
		this.msgDisplayToUser = msgDisplayToUser;
	}

	public int getErrorID() {
		return errorID;
	}

	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	public Throwable getRealException() {
		return realException;
	}

	public void setRealException(Throwable realException) {
		this.realException = realException;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getReasonDisplayToUser() {
		
		checkType();
		
		return reasonDisplayToUser;
	}

	public void setReasonDisplayToUser(String reasonDisplayToUser) {
		this.reasonDisplayToUser = reasonDisplayToUser;
	}

	public boolean isDisplayToUser() {
		checkType();
		
		return displayToUser;
	}

	public void setDisplayToUser(boolean displayToUser) {
		this.displayToUser = displayToUser;
	}


	// Helper method to consistently check connections type
	public static boolean isUnknownHostException(Throwable t){
		if (t instanceof UnknownHostException){
			return true;
		}
		return false;
	}
	// Helper method to consistently check connections type
	public static boolean isNetworkException(Throwable t){
		// SocketTimeoutException is listed on its own because it is not a SocketException.
		// EPOCNetException is tested before the general EPOCException branch, which would
		// otherwise recurse into its null cause and return false; for example, an EPOCDBException
		// wrapping a SocketException returns true.
		if ((t instanceof SocketException || t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof UnknownServiceException)){
			return true;
		} else if (t instanceof EPOCNetException){
	    	return true;
	    } else if (t instanceof EPOCException){
	    	EPOCException e = (EPOCException) t;
	    	if (e.getRealException()!=null){
	    		return isNetworkException(e.getRealException());
	    	}
	    }
		return false;
	}
	
	// Helper method to consistently check the type of exceptions, recursively. Should be false in negative cases. 
	public static boolean isOutOfSpaceException(Throwable e){
		// Matches an IOException by its text, SQLite's disk I/O and full errors, or any
		// EPOCStorageException. Other EPOCExceptions are unwrapped through realException only, so
		// a plain exception's getCause is never followed.
		if (e instanceof IOException && e.toString().contains("No space left on device")){ 
			return true; 
		} else if (e instanceof SQLiteDiskIOException|| e instanceof SQLiteFullException){
			return true;
		} else if (e instanceof EPOCStorageException){
	    	return true;
	    } else if (e instanceof EPOCException){
	    	EPOCException t = (EPOCException) e;
	    	if (t.getRealException()!=null){
	    		return isOutOfSpaceException(t.getRealException());
	    	}
	    }
		return false;
	}

	public EPOCType getEPOCType() {
		return excType;
	}

	/**
	 * Acts only when the type is missing; a type that is already set, including the one from the
	 * no-argument constructor, keeps whatever reason and visibility it has.
	 */
	private void checkType() {
		if (excType==null){
			this.setEPOCType(EPOCType.GENERIC);
		}
	}

	/**
	 * Overwrites reasonDisplayToUser and displayToUser from the type, discarding values set
	 * earlier by setters or by the String constructor.
	 */
	public void setEPOCType(EPOCType behindTheScenesGenericMessage) {
		this.excType = behindTheScenesGenericMessage;
		this.reasonDisplayToUser = behindTheScenesGenericMessage.getExcMessage();
		this.displayToUser = behindTheScenesGenericMessage.isUserFacing();
	}
	
	

}
