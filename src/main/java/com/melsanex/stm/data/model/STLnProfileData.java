/*
 * Holds one person's identity and contact details, a token and a date of birth, and converts them
 * to and from a flat JSON object. objectFromString parses text and passes the result to
 * objectFromJSON, which rebuilds the date from separate day, month and year string fields.
 * asJSONObject writes the same keys back, so the two methods round-trip. All three conversion
 * methods catch JSONException, log it and return null instead of throwing. The token is
 * upper-cased both in the constructor and in setToken.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class to represent profile data
 * 
 *
 */
public class STLnProfileData
{
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String USER_NAME = "userName";
	public static final String TOKEN = "token";
    public static final String STREET = "street";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String SSN = "ssn";
    public static final String EMAIL = "email";
    public static final String DOB_DAY = "birthDay";
    public static final String DOB_MONTH = "birthMonth";
    public static final String DOB_YEAR = "birthYear";
    public static final String DOB = "dob";
	
	
	String mFirstName;
	String mLastName;
	String mUserName;
	String mToken;
	
	/**
	 * Written out as three separate day, month and year fields rather than as one value; see
	 * asJSONObject.
	 */
	Date mDobDate;
	String mDob;
	
	String mStreet;
	String mCity;
	String mState;
	String mZip;
	String mSsn;
	String mEmail;

	public STLnProfileData()
	{
	}
	
    public STLnProfileData(String firstName,
    		String lastName,
    		String userName,
    		String token,
    		String street,
    		String city,
    		String state,
    		String zip,
    		String ssn,
    		String email,
    		Date dob)
    {
    	mFirstName = firstName;
    	mLastName = lastName;
    	mUserName = userName;
    	// The token must be non-null here, because calling toUpperCase on null throws
    	// NullPointerException.
    	mToken = token.toUpperCase();

    	mStreet = street;
    	mCity = city;
    	mState = state;
    	mZip = zip;
    	mSsn = ssn;
    	mEmail = email;

    	mDobDate = dob;
    }

    public String getFirstName()
    {
    	return mFirstName;
    }

    public void setFirstName(String newValue)
    {
    	mFirstName = newValue;
    }

    public String getLastName()
    {
    	return mLastName;
    }

    public void setLastName(String newValue)
    {
    	mLastName = newValue;
    }

    public String getUserName()
    {
    	return mUserName;
    }

    public void setUserName(String newValue)
    {
    	mUserName = newValue;
    }

    public String getToken()
    {
    	return mToken;
    }

    public void setToken(String newValue)
    {
    	mToken = newValue.toUpperCase();
    }

    public String getStreet()
    {
    	return mStreet;
    }

    public void setStreet(String newValue)
    {
    	mStreet = newValue;
    }

    public String getCity()
    {
    	return mCity;
    }

    public void setCity(String newValue)
    {
    	mCity = newValue;
    }

    public String getState()
    {
    	return mState;
    }

    public void setState(String newValue)
    {
    	mState = newValue;
    }

    public String getZip()
    {
    	return mZip;
    }

    public void setZip(String newValue)
    {
    	mZip = newValue;
    }

    public String getSsn()
    {
    	return mSsn;
    }

    public void setSsn(String newValue)
    {
    	mSsn = newValue;
    }

    public String getEmail()
    {
    	return mEmail;
    }

    public void setEmail(String newValue)
    {
    	mEmail = newValue;
    }
    
    /**
     * Static method to create an object instance from the JSON representation
     * 
     * @param jsonString - JSON String instance of this class
     * @return The newly created object or null if any error
     */
    public static STLnProfileData objectFromString(String jsonString)
    {
    	// Stays null if parsing fails, which is the documented error result.
    	STLnProfileData profileData = null;
        try
        {
            JSONObject jSubData = new JSONObject(jsonString);
            // objectFromJSON can also return null on its own failure, so callers must check for
            // null in either case.
            profileData = objectFromJSON(jSubData);
        }
        catch (JSONException e)
        {
            // The string holds personal data, so it is not logged
            EPOCLogger.e("STLnProfileData", "Profile data cannot be restored from this string", e);
        }
        
    	return profileData;
    }
    
    /**
     * Static method to create an object instance from the JSON representation
     * 
     * @param jSubData - JSON object representation of this class
     * @return The newly created object or null if any error
     */
    public static STLnProfileData objectFromJSON(JSONObject jSubData)
    {
		STLnProfileData profileData = null;

        try
        {
        	Date dob = null;
            
            // Only the day key is tested. If birthDay is present but birthMonth or birthYear is
            // missing, getString throws JSONException and the whole result is null. Text that is
            // not a number throws NumberFormatException, which this method does not catch.
            if(jSubData.has(STLnProfileData.DOB_DAY))
            {
            	// Starts from the current time, so the time of day at parsing stays in the stored
            	// date.
            	dob = new Date();
            	// These setters use the same encoding that asJSONObject writes: month from 0 to 11
            	// and year minus 1900. For example, 15 March 1980 is read back from birthDay "15",
            	// birthMonth "2" and birthYear "80".
            	dob.setDate(Integer.valueOf(jSubData.getString(STLnProfileData.DOB_DAY)));
            	dob.setMonth(Integer.valueOf(jSubData.getString(STLnProfileData.DOB_MONTH)));
            	dob.setYear(Integer.valueOf(jSubData.getString(STLnProfileData.DOB_YEAR)));
            }

            // optString returns an empty string for an absent key, so missing text fields become
            // "" rather than null, and the token passed to the constructor is never null.
            profileData = new STLnProfileData(
            		jSubData.optString(STLnProfileData.FIRST_NAME),
            		jSubData.optString(STLnProfileData.LAST_NAME),
            		jSubData.optString(STLnProfileData.USER_NAME),
            		jSubData.optString(STLnProfileData.TOKEN),
            		jSubData.optString(STLnProfileData.STREET),
            		jSubData.optString(STLnProfileData.CITY),
            		jSubData.optString(STLnProfileData.STATE),
            		jSubData.optString(STLnProfileData.ZIP),
            		jSubData.optString(STLnProfileData.SSN),
            		jSubData.optString(STLnProfileData.EMAIL),
            		dob);

        }
        catch (JSONException e)
        {
        	// Only the date lines can throw JSONException, and they run before the constructor
        	// call, so profileData is still null when this is logged.
        	EPOCLogger.e("Exception: " +e, e);
        }


    	return profileData;
    }

    public JSONObject asJSONObject()
    {
        JSONObject jSubData = null;

        try
        {
            jSubData = new JSONObject();

            // Put fields
            jSubData.put(STLnProfileData.FIRST_NAME, mFirstName);
            // In org.json, putting a null value removes the key, so unset fields are left out.
            // objectFromJSON then reads them back as empty strings.
            jSubData.put(STLnProfileData.LAST_NAME, mLastName);
            jSubData.put(STLnProfileData.USER_NAME, mUserName);
            jSubData.put(STLnProfileData.TOKEN, mToken);
            jSubData.put(STLnProfileData.STREET, mStreet);
            jSubData.put(STLnProfileData.CITY, mCity);
            jSubData.put(STLnProfileData.STATE, mState);
            jSubData.put(STLnProfileData.ZIP, mZip);
            jSubData.put(STLnProfileData.SSN, mSsn);
            jSubData.put(STLnProfileData.EMAIL, mEmail);
            // The date fields are written only when a date is set, so a round trip keeps a missing
            // date null rather than failing on the day check in objectFromJSON.
            if(mDobDate != null)
            {
            	jSubData.put(STLnProfileData.DOB_DAY, String.valueOf(mDobDate.getDate()));
            	jSubData.put(STLnProfileData.DOB_MONTH, String.valueOf(mDobDate.getMonth()));
            	jSubData.put(STLnProfileData.DOB_YEAR, String.valueOf(mDobDate.getYear()));
            }

            // Always written as 0; objectFromJSON does not read it back.
            jSubData.put("attemptCount", 0);

        }
        catch (JSONException e)
        {
        	EPOCLogger.e("Exception: " +e, e);
        	// Discards the partly filled object so that callers get null on any failure.
        	jSubData = null;
        }
        
        // Return the newly created JSONObject or null
        return jSubData;
    }

	public Date getDob() {
		return mDobDate;
	}

	public void setDob(Date newValue) {
		this.mDobDate = newValue;
	}

}
