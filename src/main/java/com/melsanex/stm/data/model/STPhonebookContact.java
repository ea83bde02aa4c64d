/*
 * Holds a phone-book contact and its list of invitation methods, where each method is an email or
 * a phone number tagged by type. Methods keep their insertion order, and selection state moves in
 * and out as a boolean array whose index i matches the i-th method. asJSONObject turns the contact
 * and its email and phone values into one object, adding the arrays only when they are non-empty.
 */
package com.melsanex.stm.data.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STPhonebookContact
{
	private String refId;
	private String displayName;
	private String firstName;
	private String lastName;
	private String customMessage;
	private String contactId;
	/**
	 * Created empty with the object, so the getters and asJSONObject never see a null list.
	 */
	private ArrayList<STInvitationMethod> contactMethods = new ArrayList<STInvitationMethod>();
	
	/**
	 * Returns the first email in insertion order, or null if none was added. getMainPhone works
	 * the same way for phones.
	 */
	public String getMainEmail()
	{
		Iterator<STInvitationMethod> iter = contactMethods.iterator();
		
		while (iter.hasNext())
		{
			STInvitationMethod ivm = iter.next();
			
			// type 1 is email
			if (ivm.getType() == 1)
				return ivm.getValue();
		}
		
		return null;
	}
	
	public String getMainPhone()
	{
		Iterator<STInvitationMethod> iter = contactMethods.iterator();
		
		while (iter.hasNext())
		{
			STInvitationMethod ivm = iter.next();
			
			// type 2 is phone
			if (ivm.getType() == 2)
				return ivm.getValue();
		}
		
		return null;
	}
	
	public String getFirstName() 
	{
		return firstName;
	}

	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	public String getLastName() 
	{
		return lastName;
	}

	public void setLastName(String lastName) 
	{
		this.lastName = lastName;
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this contact.
	 */
	public ArrayList<STInvitationMethod> getContactMethods() 
	{
		return contactMethods;
	}
	
	public void addPhoneNumber(String label, String num)
	{
		STInvitationMethod ivm = new STInvitationMethod(2, num, label);
		contactMethods.add(ivm);
	}
	
	public void addEmail(String label, String email)
	{
		STInvitationMethod ivm = new STInvitationMethod(1, email, label);
		contactMethods.add(ivm);
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public boolean[] getSelectedArray()
	{
		boolean[] result = new boolean[contactMethods.size()];
		
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = contactMethods.get(i).isSelected();
		}
		
		return result;
	}
	
	/**
	 * An array of the wrong length is ignored with no error. For example, with three methods, a
	 * two-element array leaves every selection unchanged.
	 */
	public void applySelectedArray(boolean[] selected)
	{
		if (selected.length == contactMethods.size())
		{
			for (int i = 0; i < selected.length; ++i)
			{
				contactMethods.get(i).setSelected(selected[i]);
			}
		}
		
	}
	
	/**
	 * externalRefId is written only when refId is non-null. Methods of any type other than 1 or 2
	 * are skipped. For example, one email and two phones give phoneNumbers of length 2 and
	 * emailAddresses of length 1; with no phones, the phoneNumbers key is absent.
	 */
	public JSONObject asJSONObject() throws JSONException
	{
	   JSONObject ob = new JSONObject();
	   
	   if (refId != null)
	   {
		   ob.put("externalRefId", refId);
	   }
	   
	   ob.put("firstName", firstName);
	   ob.put("lastName", lastName);
	   ob.put("displayName", displayName);
	   ob.put("customMessage", customMessage);
	   
	   
	   JSONArray numbers = new JSONArray();
	   JSONArray emails = new JSONArray();
	   
	   Iterator<STInvitationMethod> iter = contactMethods.iterator();
	   
	   while (iter.hasNext())
	   {
		   STInvitationMethod ivm = iter.next();
		   
		   if (ivm.getType() == 1)
			   emails.put(ivm.getValue());
		   if (ivm.getType() == 2)
			   numbers.put(ivm.getValue());
	   }
	   
	   if (numbers.length() > 0)
	   {
		   ob.put("phoneNumbers", numbers);
	   }
	   if (emails.length() > 0)
	   {
		   ob.put("emailAddresses", emails);
	   }
		
	   return ob;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

}
