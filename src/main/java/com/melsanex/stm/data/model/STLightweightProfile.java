/*
 * Holds a small set of profile fields behind plain getters and setters: names, specialty,
 * occupation id, error code, a profile flag, an unclaimed NPI, and picture URL and MIME type. The
 * getters and setters do no validation. Only the NPI setter changes its input, turning the literal
 * text "null" into a real null. The fields are package-private, so other code in this package can
 * read or write them without going through the setters.
 */
package com.melsanex.stm.data.model;

/**
 * Container class to represent lightweight profile data.
 */
public class STLightweightProfile {

    String mFirstName;
    String mLastName;
    String mPrimarySpecialty;

    /**
     * Stays 0 until setOccupationId is called.
     */
    int mOccupationId;
    /**
     * A new profile reports 1 from getErrorCode until setErrorCode replaces it.
     */
    int mErrorCode = 1;

    /**
     * Boxed, so it is null until setHasProfile is called, and unboxing getHasProfile into a
     * boolean before then throws NullPointerException.
     */
    Boolean mHasProfile;
    String  mUnclaimedPublicProfileNpi;

    String mProfilePicUrl;
    String mProfilePicMimeType;



    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
    	this.mErrorCode = mErrorCode;
    }

    public String getFirstName() {
    	return mFirstName;
    }

    public void setFirstName(String firstName) {
    	mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getPrimarySpecialty() {
        return mPrimarySpecialty;
    }

    public void setPrimarySpecialty(String mPrimarySpecialty) {
        this.mPrimarySpecialty = mPrimarySpecialty;
    }

    public int getOccupationId() {
    	return mOccupationId;
    }

    public void setOccupationId(int occupationId) {
    	this.mOccupationId = occupationId;
    }

    public Boolean getHasProfile() {
        return mHasProfile;
    }

    public void setHasProfile(Boolean mHasProfile) {
        this.mHasProfile = mHasProfile;
    }

    public String getUnclaimedPublicProfileNpi() {
        return mUnclaimedPublicProfileNpi;
    }

    public void setUnclaimedPublicProfileNpi(String unclaimedPublicProfileNpi) {
        // The literal string "null" is treated as no value.
        if (unclaimedPublicProfileNpi != null && unclaimedPublicProfileNpi.equals("null")) {
            mUnclaimedPublicProfileNpi = null;
        } else {
            this.mUnclaimedPublicProfileNpi = unclaimedPublicProfileNpi;
        }
    }

    public String getProfilePicUrl() {
        return mProfilePicUrl;
    }

    public void setProfilePicUrl(String mProfilePicUrl) {
        this.mProfilePicUrl = mProfilePicUrl;
    }

    public String getProfilePicMimeType() {
        return mProfilePicMimeType;
    }

    public void setProfilePicMimeType(String mProfilePicMimeType) {
        this.mProfilePicMimeType = mProfilePicMimeType;
    }

    
}
