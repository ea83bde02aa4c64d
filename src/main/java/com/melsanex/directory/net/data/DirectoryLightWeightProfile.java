/*
 * Parses the "lightWeightUserProfile" object of a directory JSON response into plain fields, then
 * exposes them through getters and setters. The constructor reads each key through DirectoryUtils
 * helpers in a fixed order. Any exception stops parsing and leaves the remaining fields at their
 * Java defaults. Setters only overwrite fields and never touch the JSON.
 */
package com.melsanex.directory.net.data;

import com.melsanex.logger.EPOCLogger;

import org.json.JSONObject;

public class DirectoryLightWeightProfile {

	// META INFO
	private long mUserId;
	private String mUserName;
	/**
	 * Kept as the raw string from the response rather than a boolean, so callers compare its text
	 * themselves.
	 */
	private String mWasPublicProfileMe;
	/**
	 * Readable through both hasProfile() and isHasProfile().
	 */
	private boolean mHasProfile;
	private boolean mOptedInDirectory;
	private boolean mHasUnclaimedPublicProfile;
	private String mPublicProfileNpi;
	private String mUnclaimedPublicProfileNpi;

	// BASIC INFO
	private String mFirstName;
	private String mLastName;
	/**
	 * The occupation id is read as a String while the two specialty ids are read as ints, so these
	 * ids differ in type.
	 */
	private String mOccupationId;
	private String mOccupation;
	private boolean mVerified;
	private int mPrimarySpecialtyId;
	private String mPrimarySpecialty;
	private int mSecondarySpecialtyId;
	private String mSecondarySpecialty;
	
	/**
	 * Expects the fields nested under "lightWeightUserProfile"; if that key is absent or the
	 * argument is null, the exception is caught and every field stays 0, false or null.
	 */
	public DirectoryLightWeightProfile(JSONObject directoryProfile) {
		// The whole incoming JSON goes to the debug log, names and ids included.
		EPOCLogger.d("Inside DirectoryProfile constructor, profile = " + directoryProfile);
		try {
			// Every value below is read from this nested object, not from directoryProfile itself.
			JSONObject amuObj = directoryProfile.getJSONObject("lightWeightUserProfile");
			// META INFO
			this.mUserId = DirectoryUtils.getLongValue(amuObj, "userId");
			this.mUserName = DirectoryUtils.getStringValue(amuObj, "userName");
			this.mWasPublicProfileMe = DirectoryUtils.getStringValue(amuObj, "wasPublicProfileMe");
			// Boolean flags stay false if parsing stops before they are read.
			this.mHasProfile = DirectoryUtils.getBooleanValue(amuObj, "hasProfile");
			this.mOptedInDirectory = DirectoryUtils.getBooleanValue(amuObj, "optedInDirectory");
			this.mHasUnclaimedPublicProfile = DirectoryUtils.getBooleanValue(amuObj, "hasUnclaimedPublicProfile");
			this.mPublicProfileNpi = DirectoryUtils.getStringValue(amuObj, "publicProfileNpi");
			this.mUnclaimedPublicProfileNpi = DirectoryUtils.getStringValue(amuObj, "unclaimedPublicProfileNpi");
			
			// BASIC INFO
			this.mFirstName = DirectoryUtils.getStringValue(amuObj, "firstName");
			this.mLastName = DirectoryUtils.getStringValue(amuObj, "lastName");
			this.mOccupationId = DirectoryUtils.getStringValue(amuObj, "occupationId");
			this.mOccupation = DirectoryUtils.getStringValue(amuObj, "occupation");
			this.mVerified = DirectoryUtils.getBooleanValue(amuObj, "verified");
			this.mPrimarySpecialtyId = DirectoryUtils.getIntValue(amuObj, "primarySpecialtyId");
			this.mPrimarySpecialty = DirectoryUtils.getStringValue(amuObj, "primarySpecialty");
			this.mSecondarySpecialtyId = DirectoryUtils.getIntValue(amuObj, "secondarySpecialtyId");
			this.mSecondarySpecialty = DirectoryUtils.getStringValue(amuObj, "secondarySpecialty");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getUserId() {
		return mUserId;
	}

	/**
	 * Setters assign without checks, and nothing is written back to any JSON.
	 */
	public void setUserId(long mUserId) {
		this.mUserId = mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	/**
	 * Same value as isHasProfile(); both read mHasProfile.
	 */
	public boolean hasProfile() {
		return mHasProfile;
	}

	public void setHasProfile(boolean mHasProfile) {
		this.mHasProfile = mHasProfile;
	}

	public String getWasPublicProfileMe() {
		return mWasPublicProfileMe;
	}

	public void setWasPublicProfileMe(String mWasPublicProfileMe) {
		this.mWasPublicProfileMe = mWasPublicProfileMe;
	}

	public boolean isOptedInDirectory() {
		return mOptedInDirectory;
	}

	public void setOptedInDirectory(boolean mOptedInDirectory) {
		this.mOptedInDirectory = mOptedInDirectory;
	}

	public boolean hasUnclaimedPublicProfile() {
		return mHasUnclaimedPublicProfile;
	}

	public void setHasUnclaimedPublicProfile(boolean mHasUnclaimedPublicProfile) {
		this.mHasUnclaimedPublicProfile = mHasUnclaimedPublicProfile;
	}

	public String getPublicProfileNpi() {
		return mPublicProfileNpi;
	}

	public void setPublicProfileNpi(String mPublicProfileNpi) {
		this.mPublicProfileNpi = mPublicProfileNpi;
	}

	public String getUnclaimedPublicProfileNpi() {
		return mUnclaimedPublicProfileNpi;
	}

	public void setUnclaimedPublicProfileNpi(String mUnclaimedPublicProfileNpi) {
		this.mUnclaimedPublicProfileNpi = mUnclaimedPublicProfileNpi;
	}

	/**
	 * Second reader of mHasProfile alongside hasProfile().
	 */
	public boolean isHasProfile() {
		return mHasProfile;
	}

	/**
	 * Same value as hasUnclaimedPublicProfile().
	 */
	public boolean isHasUnclaimedPublicProfile() {
		return mHasUnclaimedPublicProfile;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public String getOccupationId() {
		return mOccupationId;
	}

	public void setOccupationId(String mOccupationId) {
		this.mOccupationId = mOccupationId;
	}

	public String getOccupation() {
		return mOccupation;
	}

	public void setOccupation(String mOccupation) {
		this.mOccupation = mOccupation;
	}

	public boolean isVerified() {
		return mVerified;
	}

	public void setVerified(boolean mVerified) {
		this.mVerified = mVerified;
	}

	/**
	 * Stays 0 if parsing stopped before this key was read.
	 */
	public int getPrimarySpecialtyId() {
		return mPrimarySpecialtyId;
	}

	public void setPrimarySpecialtyId(int mPrimarySpecialtyId) {
		this.mPrimarySpecialtyId = mPrimarySpecialtyId;
	}

	public String getPrimarySpecialty() {
		return mPrimarySpecialty;
	}

	public void setPrimarySpecialty(String mPrimarySpecialty) {
		this.mPrimarySpecialty = mPrimarySpecialty;
	}

	public int getSecondarySpecialtyId() {
		return mSecondarySpecialtyId;
	}

	public void setSecondarySpecialtyId(int mSecondarySpecialtyId) {
		this.mSecondarySpecialtyId = mSecondarySpecialtyId;
	}

	public String getSecondarySpecialty() {
		return mSecondarySpecialty;
	}

	public void setSecondarySpecialty(String mSecondarySpecialty) {
		this.mSecondarySpecialty = mSecondarySpecialty;
	}

	@Override
	public String toString() {
		// Builds a multi-line dump of the meta and basic fields; the two NPI strings are left out,
		// and null fields print as "null".
		String record = "META INFO " + 
				"\nid:" + mUserId +
				"\n userName:" + mUserName + 
				"\n wasPublicProfileMe:" + mWasPublicProfileMe +
				"\n hasProfile:" + mHasProfile +
				"\n optedInDirectory:" + mOptedInDirectory +
				"\n hasUnclaimedPublicProfile:" + mHasUnclaimedPublicProfile +
				"\n BASIC INFO " + 
				"\nfirstName:" + mFirstName +
				"\n lastName:" + mLastName +
				"\n occupationId:" + mOccupationId +
				"\n occupation:" + mOccupation +
				"\n verified:" + mVerified +
				"\n primarySpecialtyId:" + mPrimarySpecialtyId +
				"\n primarySpecialty:" + mPrimarySpecialty +
				"\n secondarySpecialtyId:" + mSecondarySpecialtyId +
				"\n secondarySpecialty:" + mSecondarySpecialty;				
		return record;
	}	
}
