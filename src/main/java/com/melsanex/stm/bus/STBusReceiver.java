/*
 * Base class for bus listeners: subclasses implement onReceive, and the optional tag lets
 * STBus.cleanupByTag remove them in bulk.
 */
package com.melsanex.stm.bus;

public abstract class STBusReceiver {
	
	Object mTag;

	public STBusReceiver() {
		
		mTag = null;
		
	}
	
	public STBusReceiver(Object tag) {
		
		mTag = tag;
		
	}
	
	public Object getTag() {
		
		return mTag;
		
	}
	
	public void setTag(Object tag) {
		
		mTag = tag;
		
	}
	
	/**
	 * The return value is used only by STBus.sendSingle; send discards it.
	 */
	public abstract Object onReceive(Object obj);
	
}
