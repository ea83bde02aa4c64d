/*
 * Extends Handler with a free-text info string, an optional parent object and a captured stack
 * trace, used only for logging. epocLogInfo logs the info string and then clears it, and
 * setStackTraceElement must run before debugLogClassMethodAndLineNumberInfo logs anything.
 */
package com.melsanex.epocutil;

import android.os.Handler;
import android.os.Looper;

import com.melsanex.logger.EPOCLogger;

public class EPOCHandler extends Handler {
	
	private String _info;
	
	Thread _callerThread = null;
	StackTraceElement[] _stackTraceElement = null; 

	
	private Object _parent;
	public EPOCHandler(Callback callback) {
		super(callback);
	}

	public EPOCHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	public EPOCHandler(Looper looper) {
		super(looper);
	}

	
	/**
	 * Uses Handler's no-argument constructor, so the handler binds to the calling thread's Looper.
	 */
	public EPOCHandler(Object parent) {
		this._parent = parent;
	}
	
	public Object getParent() {
		return _parent;
	}
	
	public String getInfo() {
		return _info;
	}

	public void setInfo(String info) {
		synchronized(this) {
			this._info = info;
		}
	}
	
	public void epocLogInfo() {
		EPOCLogger.e("** >> " + _info);
		setInfo("");
	}
	
	public void setCallerThread(Thread thread) {
		_callerThread = thread;
	}
	
	public void setStackTraceElement(StackTraceElement[] stackTraceElement) {
		_stackTraceElement = stackTraceElement;
	}

	public void debugLogClassMethodAndLineNumberInfo(String info) {
		
		if(null == _stackTraceElement) {
			return;
		}
		
		String className = _stackTraceElement[2].getClassName();
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(info);
		sb.append(className.substring(className.lastIndexOf(".") + 1));
		sb.append(".");
		sb.append(_stackTraceElement[2].getMethodName());
		sb.append("(): ");
		sb.append("LineNumber"  + "=" + _stackTraceElement[2].getLineNumber());
		
		EPOCLogger.e(sb.toString());

	}

}
