/*
 * Bus event pairing a reference id string with a boolean array. Both can be set after construction
 * and are null by default. The array is kept by reference, so the sender's later writes are
 * visible to receivers.
 */
package com.melsanex.stm.bus;

public class STBusInviteMethodDone {
	
	String refId;

	boolean[] checkmarks;
	
	public boolean[] getCheckmarks() {
		
		return checkmarks;
		
	}
	
	public void setCheckmarks(boolean[] checkmarks) {
		
		this.checkmarks = checkmarks;
		
	}
	
	public String getRefId() {
		
		return refId;
		
	}
	
	public void setRefId(String refId) {
		
		this.refId = refId;
		
	}
	
	public STBusInviteMethodDone() {
		
		
		
	}
	
	public STBusInviteMethodDone(String refId, boolean[] checkmarks) {
		
		this.refId = refId;
		this.checkmarks = checkmarks;
		
	}
	
}
