/*
 * Bus event carrying the recipient field as an Editable, a topic string and a force-save flag. The
 * Editable is passed by reference, so receivers see any later edits to that text.
 */
package com.melsanex.stm.bus;

import android.text.Editable;

public class STBusMsgFieldsUpdated {

	Editable mTo;
	String mTopic;
	boolean mForceSave;
	
	public Editable getToField() {
		
		return mTo;
		
		
	}
	
	public String getTopicField() {
		
		return mTopic;
		
	}
	
	public boolean isForceSave() {
		
		return mForceSave;
		
	}
	
	public STBusMsgFieldsUpdated() {
		
		
		
	}
	
	public STBusMsgFieldsUpdated(Editable to, String topic, boolean forceSave) {
		
		mTo = to;
		mTopic = topic;
		mForceSave = forceSave;
		
	}

}
