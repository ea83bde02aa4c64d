/*
 * Holds a contact chosen from a provider directory, identified by the key and data source given to
 * the constructor. Reference id, contact id and custom message are set afterwards. asJSONObject
 * writes the contact out as one JSON object.
 */
package com.melsanex.stm.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class STProviderDirectoryContact {
	private String refId;
	private String firstName;
	private String lastName;
	private String customMessage;
	private String contactId;
	private String keyIdentifier;		//This is the key of the contact in provider directory
	private int dataSourceId;		//This is the datasource of the contact in provider directory
	
	public STProviderDirectoryContact(String keyIdentifier, int dataSourceId, String firstName, String lastName) {
		this.keyIdentifier = keyIdentifier;
		this.dataSourceId = dataSourceId;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getKeyIdentifier() {
		return keyIdentifier;
	}

	public void setKeyIdentifier(String keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}
	
	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	
	/**
	 * externalRefId is added only when refId is non-null. dataSourceId is always written, even
	 * when it is 0. contactId is never included.
	 */
	public JSONObject asJSONObject() throws JSONException {
	   JSONObject ob = new JSONObject();
	   
	   if (refId != null) {
		   ob.put("externalRefId", refId);
	   }
	   
	   ob.put("firstName", firstName);
	   ob.put("lastName", lastName);
	   ob.put("keyIdentifier", keyIdentifier);
	   ob.put("dataSourceId", dataSourceId);
	   ob.put("customMessage", customMessage);

	   return ob;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}
}
