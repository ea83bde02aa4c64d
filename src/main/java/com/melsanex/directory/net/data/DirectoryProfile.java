/*
 * Holds one directory user profile and converts it between three forms: a server JSON response, an
 * Android Parcel, and the key-value request maps sent to the API. The JSON constructor reads
 * fields from an object nested under a chosen key. It reads contact fields only for "userProfile",
 * and the favorite and messaging flags only for "userPublicProfile". Parcel writing and reading
 * depend on writeToParcel and the private Parcel constructor using the same field order. Each
 * get...Map method builds the request body for one action (claim, opt-in, "this is not me", save
 * basic, practice or education, create), and toJSON wraps a subset of fields under "userProfile",
 * which is the shape the one-argument JSON constructor reads.
 */
package com.melsanex.directory.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.Gender;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable bean with a plain getter and setter for most fields. The setters store the lists they
 * are given directly, and the getters return the stored list objects, so the profile and its
 * callers share the same list instances.
 */
public class DirectoryProfile implements Parcelable {
	/**
	 * Sent as a string, built with "" +, by both toJSON and the "this is not me" map.
	 */
	private long mUserId;
	/**
	 * Kept as a string rather than a boolean. The claim maps send "Y" or "N" under the same key,
	 * and getClaimEpocProfileMap passes the stored value through as is.
	 */
	private String mWasPublicProfileMe;
	private boolean mHasProfile;
	private boolean mOptedInDirectory;
	private String mPublicProfileNpi;
	private String mFirstName;
	private String mLastName;
	/**
	 * Every request map, writeToParcel and toString use this value, and all of them except
	 * toString call getCode() on it, so it must be non-null before any of those run.
	 */
	private Gender mGender;
	private String mProfilePicUrl;
	private String mProfilePicMimeType;
	/**
	 * Compared against the DirectoryConstants occupation ids in isPhysician and isClinicalStaff.
	 */
	private int mOccupationId;
	private String mOccupation;
	private boolean mVerified;
	/**
	 * The no-arg constructor sets this to -1 to mean no specialty chosen. getClaimProfileMap sends
	 * it only when it is above zero, while getSaveProfileBasicMap always sends it, for example as
	 * "-1".
	 */
	private int mPrimarySpecialtyId;
	private String mPrimarySpecialty;
	/**
	 * Three-valued answer that starts as NONE_SELECTED and travels as its code string in JSON,
	 * parcels and request maps. It must stay non-null, because several methods call getCode() on
	 * it without a check.
	 */
	private Ternary mPrimarySpecialtyBoardCertified = Ternary.NONE_SELECTED;
	private int mSecondarySpecialtyId;
	private String mSecondarySpecialty;
	private Ternary mSecondarySpecialtyBoardCertified = Ternary.NONE_SELECTED;
	/**
	 * Ids and display names are held in separate lists. The no-arg and Parcel constructors create
	 * both empty, while the JSON constructor stores whatever DirectoryUtils returns.
	 */
	private ArrayList<Integer> mSpokenLanguagesIdList;
	private ArrayList<String> mSpokenLanguagesList;
	/**
	 * A single spoken-language id, kept apart from the id list. The claim map sends it as
	 * spokenLanguageId only when it is above zero.
	 */
	private int mLanguageId;
	private String mLanguage;
	/**
	 * Read from JSON and from the parcel and settable, but no request map sends it.
	 */
	private boolean mIsSpecialtyRequired;
	/**
	 * Filled from JSON only when the constructor key is "userProfile"; otherwise it stays null.
	 */
	private String mEmail;
	private String mMobileNumber;
	private int mPracticeTypeId;
	private String mPracticeType;
	private String mPracticeName;
	private String mPracticeAddress;
	private String mPracticeCity;
	private int mPracticeStateId;
	private String mPracticeState;
	private String mPracticeZip;
	private String mPracticePhone;
	private String mPracticeFax;
	private String mPracticeWebsite;
	/**
	 * Sent as its code in the claim and practice maps, but getCreateProfileMap sends the literal
	 * "false" for this key instead.
	 */
	private Ternary mAcceptingNewPatients = Ternary.NONE_SELECTED;
	/**
	 * Only the id lists go into request maps. The name lists appear only in toJSON and toString.
	 */
	private ArrayList<Integer> mAcceptedInsuranceIdList;
	private ArrayList<String> mAcceptedInsuranceList;
	private ArrayList<Integer> mHospitalAffiliationIdList;
	private ArrayList<String> mHospitalAffiliationList;
	private ArrayList<Integer> mProfessionalOrgIdList;
	private ArrayList<String> mProfessionalOrgList;
	/**
	 * Residencies travel through the parcel as a typed list. They go into requests as JSON, either
	 * through DBResidency.getResidencyList or through each entry's getJSON.
	 */
	private ArrayList<DBResidency> mResidencyList;
	private String mMedicalSchoolId;
	private String mMedicalSchool;
	private int mGraduationYear;
	private boolean mDisplayMedicalSchool;
	private boolean mDisplayGraduationYear;
	private String mClinicalInterests;
	private boolean mIsStmMessageable;
	private boolean mIsIdentityVerified;
	private boolean mWasPublicDataAccepted;
	private boolean mWasCreatedInAthenaText;
	private boolean mIsUserOwned;
	private boolean mPromptImportPractice;
	private boolean mPromptImportEducation;
	private boolean mIsEmailLinked;
	/**
	 * Set only from a "userPublicProfile" response or through the setter. It is neither parceled
	 * nor printed by toString, so a profile rebuilt from a Parcel has it false.
	 */
	private boolean mMyFavorite;
	
	/**
	 * Only the spoken-language lists are created here; every other list stays null until it is
	 * set. The three ids set to -1 are the ones that request maps treat as "not selected".
	 */
	public DirectoryProfile() {
		mSpokenLanguagesIdList = new ArrayList<Integer>();
		mSpokenLanguagesList = new ArrayList<String>();
		mLanguageId = -1;
		mPrimarySpecialtyId = -1;
		mSecondarySpecialtyId = -1;
	}
	
	/**
	 * Restores a profile in exactly the order writeToParcel wrote it. Any field added, removed or
	 * moved on one side must change on the other side the same way, or every later read picks up
	 * the wrong value. The unchecked warning comes from the raw readList calls.
	 */
	@SuppressWarnings("unchecked")
	private DirectoryProfile(Parcel in) {
		mUserId = in.readLong();
		// Booleans are stored as ints; 1 written for true reads back as true, and any positive
		// value would as well.
		mHasProfile = in.readInt() > 0 ? true : false;
		mWasPublicProfileMe = in.readString();
		mOptedInDirectory = in.readInt() > 0 ? true : false;
		mPublicProfileNpi = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		// Gender and the Ternary fields are parceled as code strings and turned back into values
		// through their lookup methods.
		mGender = Gender.getGenderForCode(in.readString());
		mProfilePicUrl = in.readString();
		mProfilePicMimeType = in.readString();
		mOccupationId = in.readInt();
		mOccupation = in.readString();
		mVerified = in.readInt() > 0 ? true : false;
		mPrimarySpecialtyId = in.readInt();
		mPrimarySpecialty = in.readString();
		mPrimarySpecialtyBoardCertified = Ternary.getTernaryForCode(in.readString());
		mSecondarySpecialtyId = in.readInt();
		mSecondarySpecialty = in.readString();
		mSecondarySpecialtyBoardCertified = Ternary.getTernaryForCode(in.readString());
		// Each list is created first because readList appends into the list it is given rather
		// than returning a new one.
		mSpokenLanguagesIdList = new ArrayList<Integer>();
		in.readList(mSpokenLanguagesIdList, Integer.class.getClassLoader());
		mSpokenLanguagesList = new ArrayList<String>();
		in.readList(mSpokenLanguagesList, String.class.getClassLoader());
		mLanguageId = in.readInt();
		mLanguage = in.readString();
		mIsSpecialtyRequired = in.readInt() > 0 ? true : false;
		mEmail = in.readString();
		mMobileNumber = in.readString();
		mPracticeTypeId = in.readInt();
		mPracticeType = in.readString();
		mPracticeName = in.readString();
		mPracticeAddress = in.readString();
		mPracticeCity = in.readString();
		mPracticeStateId = in.readInt();
		mPracticeState = in.readString();
		mPracticeZip = in.readString();
		mPracticePhone = in.readString();
		mPracticeFax = in.readString();
		mPracticeWebsite = in.readString();
		mAcceptingNewPatients = Ternary.getTernaryForCode(in.readString());
		mAcceptedInsuranceIdList = new ArrayList<Integer>();
		in.readList(mAcceptedInsuranceIdList, Integer.class.getClassLoader());
		mAcceptedInsuranceList = new ArrayList<String>();
		in.readList(mAcceptedInsuranceList, String.class.getClassLoader());
		mHospitalAffiliationIdList = new ArrayList<Integer>();
		in.readList(mHospitalAffiliationIdList, Integer.class.getClassLoader());
		mHospitalAffiliationList = new ArrayList<String>();
		in.readList(mHospitalAffiliationList, String.class.getClassLoader());
		mProfessionalOrgIdList = new ArrayList<Integer>();
		in.readList(mProfessionalOrgIdList, Integer.class.getClassLoader());
		mProfessionalOrgList = new ArrayList<String>();
		in.readList(mProfessionalOrgList, String.class.getClassLoader());
		mResidencyList = new ArrayList<DBResidency>();
		// Entries are rebuilt with DBResidency.CREATOR, which pairs with writeTypedList on the
		// writing side.
		in.readTypedList(mResidencyList, DBResidency.CREATOR);
		mMedicalSchoolId = in.readString();
		mMedicalSchool = in.readString();
		mGraduationYear = in.readInt();
		mDisplayMedicalSchool = in.readInt() > 0 ? true : false;
		mDisplayGraduationYear = in.readInt() > 0 ? true : false;
		mClinicalInterests = in.readString();
		mIsStmMessageable = in.readInt() > 0 ? true : false;
		mIsIdentityVerified = in.readInt() > 0 ? true : false;
		mWasPublicDataAccepted = in.readInt() > 0 ? true : false;
		mWasCreatedInAthenaText = in.readInt() > 0 ? true : false;
		mIsUserOwned = in.readInt() > 0 ? true : false;
		mPromptImportPractice = in.readInt() > 0 ? true : false;
		mPromptImportEducation = in.readInt() > 0 ? true : false;
		// mMyFavorite has no slot in the parcel, so it keeps its default false here.
		mIsEmailLinked = in.readInt() > 0 ? true : false;
	}
	
	/**
	 * Reads the full private profile; this is the same as calling the two-argument form with the
	 * key "userProfile".
	 */
	public DirectoryProfile(JSONObject fullProfileJSON) {
		this(fullProfileJSON, "userProfile");
	}
	
	/**
	 * 
	 * @param fullProfileJSON - response JSON holding the profile object under the given key
	 * @param key - either "userProfile" or "userPublicProfile"
	 */
	public DirectoryProfile(JSONObject fullProfileJSON, String key) {
		// Logs the whole response at debug level before parsing, contact fields included.
		EPOCLogger.d( "DIRECTORY PROFILE CONSTRUCTOR - PROFILE JSON = " + fullProfileJSON);
		// Any exception is caught at the end of this block. Fields already assigned keep their
		// values, and the rest stay at Java defaults. This constructor does not chain to the
		// no-arg one, so after a failure the ids are 0 rather than -1 and the list fields are
		// null, while the Ternary fields keep NONE_SELECTED from their initializers.
		try {
			// org.json's getJSONObject throws when the key is absent or does not hold an object,
			// which sends control to the catch before any field is set.
			JSONObject directoryProfileJSON = fullProfileJSON.getJSONObject(key);
			// Every field is read through DirectoryUtils helpers that take the nested object and a
			// server key, so the server key names are the ones used here, not the field names.
			mUserId = DirectoryUtils.getLongValue(directoryProfileJSON, "userId");
			mWasPublicProfileMe = DirectoryUtils.getStringValue(directoryProfileJSON, "wasPublicProfileMe");
			mHasProfile = DirectoryUtils.getBooleanValue(directoryProfileJSON, "hasProfile");
			mOptedInDirectory = DirectoryUtils.getBooleanValue(directoryProfileJSON, "optedInDirectory");
			mPublicProfileNpi = DirectoryUtils.getStringValue(directoryProfileJSON, "publicProfileNpi");
			mFirstName = DirectoryUtils.getStringValue(directoryProfileJSON, "firstName");
			mLastName = DirectoryUtils.getStringValue(directoryProfileJSON, "lastName");
			mGender = Gender.getGenderForCode(DirectoryUtils.getStringValue(directoryProfileJSON, "gender"));
			mProfilePicUrl = DirectoryUtils.getStringValue(directoryProfileJSON, "profilePicUrl");
			mProfilePicMimeType = DirectoryUtils.getStringValue(directoryProfileJSON, "profilePicMimeType");
			mOccupationId = DirectoryUtils.getIntValue(directoryProfileJSON, "occupationId");
			mOccupation = DirectoryUtils.getStringValue(directoryProfileJSON, "occupation");
			mVerified = DirectoryUtils.getBooleanValue(directoryProfileJSON, "verified");
			mPrimarySpecialtyId = DirectoryUtils.getIntValue(directoryProfileJSON, "primarySpecialtyId");
			mPrimarySpecialty = DirectoryUtils.getStringValue(directoryProfileJSON, "primarySpecialty");
			mPrimarySpecialtyBoardCertified = Ternary.getTernaryForCode(DirectoryUtils.getStringValue(directoryProfileJSON, "primarySpecialtyBoardCertified"));
			mSecondarySpecialtyId = DirectoryUtils.getIntValue(directoryProfileJSON, "secondarySpecialtyId");
			mSecondarySpecialty = DirectoryUtils.getStringValue(directoryProfileJSON, "secondarySpecialty");
			mSecondarySpecialtyBoardCertified = Ternary.getTernaryForCode(DirectoryUtils.getStringValue(directoryProfileJSON, "secondarySpecialtyBoardCertified"));
			mLanguageId = DirectoryUtils.getIntValue(directoryProfileJSON, "spokenLanguageId");
			mLanguage = DirectoryUtils.getStringValue(directoryProfileJSON, "spokenLanguage");
			mSpokenLanguagesIdList = DirectoryUtils.getIntegerArrayList(directoryProfileJSON, "spokenLanguagesIdList");
			mSpokenLanguagesList = DirectoryUtils.getStringArrayList(directoryProfileJSON, "spokenLanguagesList");
			mIsSpecialtyRequired = DirectoryUtils.getBooleanValue(directoryProfileJSON, "isSpecialtyRequired");
			// Email and mobile number come only with the full private profile; for any other key
			// they stay null.
			if(key.equals("userProfile")) {
				mEmail = DirectoryUtils.getStringValue(directoryProfileJSON, "email");
				mMobileNumber = DirectoryUtils.getStringValue(directoryProfileJSON, "mobileNumber");
			}
			mPracticeTypeId = DirectoryUtils.getIntValue(directoryProfileJSON, "practiceTypeId");
			mPracticeType = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceType");
			mPracticeName = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceName");
			mPracticeAddress = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceAddress");
			mPracticeCity = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceCity");
			mPracticeStateId = DirectoryUtils.getIntValue(directoryProfileJSON, "practiceStateId");
			mPracticeState = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceState");
			mPracticeZip = DirectoryUtils.getStringValue(directoryProfileJSON, "practiceZip");
			// Phone and fax go through the stripped-phone helper, unlike the other string fields.
			mPracticePhone = DirectoryUtils.getStrippedPhoneString(directoryProfileJSON, "practicePhone");
			mPracticeFax = DirectoryUtils.getStrippedPhoneString(directoryProfileJSON, "practiceFax");
			// The server key is "website", and the claim, save and create maps send the value back
			// under the same key.
			mPracticeWebsite = DirectoryUtils.getStringValue(directoryProfileJSON, "website");
			mWasPublicDataAccepted = DirectoryUtils.getBooleanValue(directoryProfileJSON, "wasPublicDataAccepted");
			mWasCreatedInAthenaText = DirectoryUtils.getBooleanValue(directoryProfileJSON, "wasCreatedInAthenaText");
			mIsUserOwned = DirectoryUtils.getBooleanValue(directoryProfileJSON, "isUserOwned");
			mPromptImportPractice = DirectoryUtils.getBooleanValue(directoryProfileJSON, "promptImportPractice");
			mPromptImportEducation = DirectoryUtils.getBooleanValue(directoryProfileJSON, "promptImportEducation");
			mAcceptingNewPatients = Ternary.getTernaryForCode(DirectoryUtils.getStringValue(directoryProfileJSON, "acceptingNewPatients"));
			mAcceptedInsuranceIdList = DirectoryUtils.getIntegerArrayList(directoryProfileJSON, "acceptedInsuranceIdList");
			mAcceptedInsuranceList = DirectoryUtils.getStringArrayList(directoryProfileJSON, "acceptedInsuranceList");
			mHospitalAffiliationIdList = DirectoryUtils.getIntegerArrayList(directoryProfileJSON, "hospitalAffiliationIdList");
			mHospitalAffiliationList = DirectoryUtils.getStringArrayList(directoryProfileJSON, "hospitalAffiliationList");
			// The server calls these professional associations; they are stored in the
			// ProfessionalOrg fields and sent back under the server's key names.
			mProfessionalOrgIdList = DirectoryUtils.getIntegerArrayList(directoryProfileJSON, "professionalAssociationIdList");
			mProfessionalOrgList = DirectoryUtils.getStringArrayList(directoryProfileJSON, "professionalAssociationList");
			mResidencyList = DirectoryUtils.getResidencyArrayList(directoryProfileJSON, "residencyList");
			mMedicalSchoolId = DirectoryUtils.getStringValue(directoryProfileJSON, "medicalSchoolId");
			mMedicalSchool = DirectoryUtils.getStringValue(directoryProfileJSON, "medicalSchool");
			mGraduationYear = DirectoryUtils.getIntValue(directoryProfileJSON, "graduationYear");
			mDisplayGraduationYear = DirectoryUtils.getBooleanValue(directoryProfileJSON, "displayGraduationYear");
			mDisplayMedicalSchool = DirectoryUtils.getBooleanValue(directoryProfileJSON, "displayMedicalSchool");
			mClinicalInterests = DirectoryUtils.getStringValue(directoryProfileJSON, "clinicalInterests");
			mIsIdentityVerified = DirectoryUtils.getBooleanValue(directoryProfileJSON, "isIdentityVerified");
			// These three flags are read only for another user's public profile; with
			// "userProfile" they stay false.
			if(key.equals("userPublicProfile")) {
				mMyFavorite = DirectoryUtils.getBooleanValue(directoryProfileJSON, "myFavorite");
				mIsStmMessageable = DirectoryUtils.getBooleanValue(directoryProfileJSON, "isStmMessageable");
				mIsEmailLinked = DirectoryUtils.getBooleanValue(directoryProfileJSON, "isEmailLinked");
			}
		} catch (Exception e) {
			// Prints the stack trace and returns normally, so the caller gets a partly filled
			// object instead of an exception.
			e.printStackTrace();
		} 
	}

	public long getUserId() {
		return mUserId;
	}
	
	public boolean isSpecialtyRequired() {
		return mIsSpecialtyRequired;
	}
	
	public void setUserId(long userId) {
		this.mUserId = userId;
	}

	public boolean isHasProfile() {
		return mHasProfile;
	}

	public void setHasProfile(boolean hasProfile) {
		this.mHasProfile = hasProfile;
	}
	
	public String getWasPublicProfileMe() {
		return mWasPublicProfileMe;
	}
	
	public void setWasPublicProfileMe(String wasPublicProfileMe) {
		this.mWasPublicProfileMe = wasPublicProfileMe;
	}

	public boolean isOptedInDirectory() {
		return mOptedInDirectory;
	}

	public void setOptedInDirectory(boolean optedInDirectory) {
		this.mOptedInDirectory = optedInDirectory;
	}
	
	public String getPublicProfileNpi() {
		return mPublicProfileNpi;
	}
	
	public void setPublicProfileNpi(String mPublicProfileNpi) {
		this.mPublicProfileNpi = mPublicProfileNpi;
	}
	
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public Gender getGender() {
		return mGender;
	}

	public void setGender(Gender gender) {
		this.mGender = gender;
	}
	
	/**
	 * Overload that takes a code string and resolves it with the same lookup the JSON and Parcel
	 * paths use.
	 */
	public void setGender(String genderCode) {
		this.mGender = Gender.getGenderForCode(genderCode);
	}

	public String getProfilePicUrl() {
		return mProfilePicUrl;
	}

	public void setProfilePicUrl(String profilePicUrl) {
		this.mProfilePicUrl = profilePicUrl;
	}

	public String getProfilePicMimeType() {
		return mProfilePicMimeType;
	}

	public void setProfilePicMimeType(String profilePicMimeType) {
		this.mProfilePicMimeType = profilePicMimeType;
	}

	public int getOccupationId() {
		return mOccupationId;
	}

	public void setOccupationId(int occupationId) {
		this.mOccupationId = occupationId;
	}
	
	public String getOccupation() {
		return mOccupation;
	}

	public void setOccupation(String occupation) {
		this.mOccupation = occupation;
	}

	public boolean isVerified() {
		return mVerified;
	}

	public void setVerified(boolean verified) {
		this.mVerified = verified;
	}

	public int getPrimarySpecialtyId() {
		return mPrimarySpecialtyId;
	}

	public void setPrimarySpecialtyId(int primarySpecialtyId) {
		this.mPrimarySpecialtyId = primarySpecialtyId;
	}

	public String getPrimarySpecialty() {
		return mPrimarySpecialty;
	}

	public void setPrimarySpecialty(String primarySpecialty) {
		this.mPrimarySpecialty = primarySpecialty;
	}

	public Ternary getPrimarySpecialtyBoardCertified() {
		return mPrimarySpecialtyBoardCertified;
	}

	public void setPrimarySpecialtyBoardCertified(Ternary primarySpecialtyBoardCertified) {
		this.mPrimarySpecialtyBoardCertified = primarySpecialtyBoardCertified;
	}

	public int getSecondarySpecialtyId() {
		return mSecondarySpecialtyId;
	}

	public void setSecondarySpecialtyId(int secondarySpecialtyId) {
		this.mSecondarySpecialtyId = secondarySpecialtyId;
	}

	public String getSecondarySpecialty() {
		return mSecondarySpecialty;
	}

	public void setSecondarySpecialty(String secondarySpecialty) {
		this.mSecondarySpecialty = secondarySpecialty;
	}

	public Ternary getSecondarySpecialtyBoardCertified() {
		return mSecondarySpecialtyBoardCertified;
	}

	public void setSecondarySpecialtyBoardCertified(
			Ternary secondarySpecialtyBoardCertified) {
		this.mSecondarySpecialtyBoardCertified = secondarySpecialtyBoardCertified;
	}

	public int getLanguageId() {
		return mLanguageId;
	}

	public void setLanguageId(int languageId) {
		this.mLanguageId = languageId;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	public ArrayList<Integer> getSpokenLanguagesIdList() {
		return mSpokenLanguagesIdList;
	}

	public void setSpokenLanguagesIdList(ArrayList<Integer> spokenLanguagesIdList) {
		this.mSpokenLanguagesIdList = spokenLanguagesIdList;
	}

	public ArrayList<String> getSpokenLanguagesList() {
		return mSpokenLanguagesList;
	}

	public void setSpokenLanguagesList(ArrayList<String> spokenLanguagesList) {
		this.mSpokenLanguagesList = spokenLanguagesList;
	}

	public int getPracticeTypeId() {
		return mPracticeTypeId;
	}

	public void setPracticeTypeId(int practiceTypeId) {
		this.mPracticeTypeId = practiceTypeId;
	}

	public String getPracticeType() {
		return mPracticeType;
	}

	public void setPracticeType(String practiceType) {
		this.mPracticeType = practiceType;
	}

	public String getPracticeName() {
		return mPracticeName;
	}

	public void setPracticeName(String practiceName) {
		this.mPracticeName = practiceName;
	}

	public String getPracticeAddress() {
		return mPracticeAddress;
	}

	public void setPracticeAddress(String practiceAddress) {
		this.mPracticeAddress = practiceAddress;
	}

	public String getPracticeCity() {
		return mPracticeCity;
	}

	public void setPracticeCity(String practiceCity) {
		this.mPracticeCity = practiceCity;
	}

	public int getPracticeStateId() {
		return mPracticeStateId;
	}

	public void setPracticeStateId(int practiceStateId) {
		this.mPracticeStateId = practiceStateId;
	}

	public String getPracticeState() {
		return mPracticeState;
	}

	public void setPracticeState(String practiceState) {
		this.mPracticeState = practiceState;
	}

	public String getPracticeZip() {
		return mPracticeZip;
	}

	public void setPracticeZip(String practiceZip) {
		this.mPracticeZip = practiceZip;
	}

	public String getPracticePhone() {
		return mPracticePhone;
	}

	public void setPracticePhone(String practicePhone) {
		this.mPracticePhone = practicePhone;
	}

	public String getPracticeFax() {
		return mPracticeFax;
	}

	public void setPracticeFax(String practiceFax) {
		this.mPracticeFax = practiceFax;
	}

	public String getPracticeWebsite() {
		return mPracticeWebsite;
	}

	public void setPracticeWebsite(String practiceWebsite) {
		this.mPracticeWebsite = practiceWebsite;
	}

	public Ternary getAcceptingNewPatients() {
		return mAcceptingNewPatients;
	}

	public void setAcceptingNewPatients(Ternary acceptingNewPatients) {
		this.mAcceptingNewPatients = acceptingNewPatients;
	}

	public ArrayList<Integer> getAcceptedInsuranceIdList() {
		return mAcceptedInsuranceIdList;
	}

	public void setAcceptedInsuranceIdList(ArrayList<Integer> acceptedInsuranceIdList) {
		this.mAcceptedInsuranceIdList = acceptedInsuranceIdList;
	}

	/**
	 * Sorts the stored list in place on every call, case-insensitively, so the sort order persists
	 * and shows up in later writes. For example, ["beta", "Alpha", "gamma"] becomes ["Alpha",
	 * "beta", "gamma"]. A null list is returned as null without sorting.
	 */
	public ArrayList<String> getAcceptedInsuranceList() {
		if(mAcceptedInsuranceList != null) {
			Collections.sort(mAcceptedInsuranceList, String.CASE_INSENSITIVE_ORDER);
		}
		return mAcceptedInsuranceList;
	}

	public void setAcceptedInsuranceList(ArrayList<String> acceptedInsuranceList) {
		this.mAcceptedInsuranceList = acceptedInsuranceList;
	}

	public ArrayList<Integer> getHospitalAffiliationIdList() {
		return mHospitalAffiliationIdList;
	}

	public void setHospitalAffiliationIdList(ArrayList<Integer> hospitalAffiliationIdList) {
		this.mHospitalAffiliationIdList = hospitalAffiliationIdList;
	}

	public ArrayList<String> getHospitalAffiliationList() {
		return mHospitalAffiliationList;
	}

	public void setHospitalAffiliationList(ArrayList<String> hospitalAffiliationList) {
		this.mHospitalAffiliationList = hospitalAffiliationList;
	}

	public ArrayList<Integer> getProfessionalOrgIdList() {
		return mProfessionalOrgIdList;
	}

	public void setProfessionalOrgIdList(ArrayList<Integer> professionalOrgIdList) {
		this.mProfessionalOrgIdList = professionalOrgIdList;
	}

	public ArrayList<String> getProfessionalOrgList() {
		return mProfessionalOrgList;
	}

	public void setProfessionalOrgList(ArrayList<String> professionalOrgList) {
		this.mProfessionalOrgList = professionalOrgList;
	}

	public ArrayList<DBResidency> getResidencyList() {
		return mResidencyList;
	}

	public void setResidencyList(ArrayList<DBResidency> residencyList) {
		this.mResidencyList = residencyList;
	}

	public String getMedicalSchoolId() {
		return mMedicalSchoolId;
	}

	public void setMedicalSchoolId(String medicalSchoolId) {
		this.mMedicalSchoolId = medicalSchoolId;
	}

	public String getMedicalSchool() {
		return mMedicalSchool;
	}

	public void setMedicalSchool(String medicalSchool) {
		this.mMedicalSchool = medicalSchool;
	}

	public int getGraduationYear() {
		return mGraduationYear;
	}

	public void setGraduationYear(int graduationYear) {
		this.mGraduationYear = graduationYear;
	}
	
	public boolean isGraduationYearDisplay() {
		return mDisplayGraduationYear;
	}
	
	public void setGraduationYearDisplay(boolean displayGraduationYear) {
		this.mDisplayGraduationYear = displayGraduationYear;
	}
	
	public boolean isMedicalSchoolDisplay() {
		return mDisplayMedicalSchool;
	}

	public void setMedicalSchoolDisplay(boolean displayMedicalSchool) {
		this.mDisplayMedicalSchool = displayMedicalSchool;
	}

	public String getClinicalInterests() {
		return mClinicalInterests;
	}

	public void setClinicalInterests(String clinicalInterests) {
		this.mClinicalInterests = clinicalInterests;
	}

	public void setmyFavorite(boolean myFavorite) {
		this.mMyFavorite = myFavorite;
	}

	public boolean ismyFavorite() {
		return mMyFavorite;
	}
	public boolean isStmMessageable() {
		return mIsStmMessageable;
	}
	
	public boolean isIdentityVerified() {
		return mIsIdentityVerified;
	}

	public void setWasPublicDataAccepted(boolean publicDataAccepted) {
		this.mWasPublicDataAccepted = publicDataAccepted;
	}
	
	public boolean getWasPublicDataAccepted () {
		return mWasPublicDataAccepted;
	}
	
	public void setWasCreatedInAthenaText(boolean wasCreatedInAthenaText) {
		this.mWasCreatedInAthenaText = wasCreatedInAthenaText;
	}
	
	public boolean getWasCreatedInAthenaText() {
		return mWasCreatedInAthenaText;
	}
	
	public void setIsUserOwned(boolean isUserOwned) {
		this.mIsUserOwned = isUserOwned;
	}
	
	public boolean isUserOwened() {
		return mIsUserOwned;
	}
	
	public void setPromptImportPractice(boolean promptImportPractice) {
		this.mPromptImportPractice = promptImportPractice;
	}
	
	public boolean getPromptImportPractice() {
		return mPromptImportPractice;
	}
	
	public void setPromptImportEducation(boolean promptImportEducation) {
		this.mPromptImportEducation = promptImportEducation;
	}
	
	public boolean getPromptImportEducation() {
		return mPromptImportEducation;
	}
	
	public void setIsEmailLinked(boolean isEmailLinked) {
		this.mIsEmailLinked = isEmailLinked;
	}
	
	public boolean isEmailLinked() {
		return mIsEmailLinked;
	}
	
	public String getMobileNumber() {
		return mMobileNumber;
	}
	
	public void setMobileNumber(String mobileNumber) {
		mMobileNumber = mobileNumber;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	/**
	 * True only when the residency list exists and has at least one entry; the medical school and
	 * graduation year are not counted.
	 */
	public boolean getHasEducationData() {
		return (mResidencyList != null && !mResidencyList.isEmpty());
	}
	
	/**
	 * A physician is any profile whose occupation id equals either the MD or the DO constant;
	 * every other id, including 0 from a failed parse, gives false.
	 */
	public boolean isPhysician() {
		return (mOccupationId == DirectoryConstants.OCCUPATION_ID_MD || mOccupationId == DirectoryConstants.OCCUPATION_ID_DO);
	}
	
	public boolean isClinicalStaff() {
		return (mOccupationId == DirectoryConstants.OCCUPATION_ID_CLINICAL_STAFF);
	}
	
	/*
	 * request map - send to api when claiming profile 
	 */	
	public HashMap<String, Object> getClaimProfileMap(HashMap<String, Object> profileMap) {
		// A caller-supplied map is filled in place and returned, so its existing entries survive
		// unless a key here overwrites them; a null map is replaced by a new one.
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();
		}
		// hasProfile is sent as the string "true", while the host-app flag at the end goes in as a
		// Boolean.
		profileMap.put("hasProfile", "true");
					
		// Each string checked below must be non-null, since length() is called on it directly. An
		// empty string is left out of the map rather than sent blank.
		if(mFirstName.length() > 0) {
			profileMap.put("firstName", mFirstName);
		}
		if(mLastName.length() > 0) {
			profileMap.put("lastName", mLastName);
		}
		// Ids are sent only when above zero, so both the -1 "none" default and 0 are left out. A
		// selected id of 12 goes in as the string "12".
		if(mPrimarySpecialtyId > 0) {
			profileMap.put("primarySpecialtyId", "" + mPrimarySpecialtyId);
		}
		// Both board-certified codes are always sent, NONE_SELECTED included.
		profileMap.put("primarySpecialtyBoardCertified", mPrimarySpecialtyBoardCertified.getCode());
		if(mSecondarySpecialtyId > 0) {
			profileMap.put("secondarySpecialtyId", "" + mSecondarySpecialtyId);
		}
		profileMap.put("secondarySpecialtyBoardCertified", mSecondarySpecialtyBoardCertified.getCode());
		if(mLanguageId > 0) {
			profileMap.put("spokenLanguageId", "" + mLanguageId);
		}					
		if(mPracticeTypeId > 0) {
			profileMap.put("practiceTypeId", "" + mPracticeTypeId);
		}
		if(mPracticeName.length() > 0) {
			profileMap.put("practiceName", mPracticeName);
		}
		if(mPracticeAddress.length() > 0) {
			profileMap.put("practiceAddress", mPracticeAddress);
		}
		if(mPracticeCity.length() > 0) {
			profileMap.put("practiceCity", mPracticeCity);
		}
		if(mPracticeStateId > 0) {
			profileMap.put("practiceStateId", "" + mPracticeStateId);
		}
		if(mPracticeZip.length() > 0) {
			profileMap.put("practiceZip", mPracticeZip);
		}
		if(mPracticePhone.length() > 0) {
			profileMap.put("practicePhone", mPracticePhone);
		}
		if(mPracticeFax.length() > 0) {
			profileMap.put("practiceFax", mPracticeFax);
		}
		// Website is the one optional string that is always present; when it is empty, "" is sent
		// rather than the key being dropped.
		if(mPracticeWebsite.length() > 0) {
			profileMap.put("website", mPracticeWebsite);
		} else {
			profileMap.put("website", "");
    	}
		// The hospital and association id lists go in as JSONArray objects only when non-empty,
		// and both lists must be non-null. Accepted insurance ids below are sent even when the
		// list is empty.
		if(mHospitalAffiliationIdList.size() > 0) {
			profileMap.put("hospitalAffiliationIdList", new JSONArray(mHospitalAffiliationIdList));
		}
		if(mProfessionalOrgIdList.size() > 0) {
			profileMap.put("professionalAssociationIdList", new JSONArray(mProfessionalOrgIdList));
		}
		// Residencies are converted by DBResidency.getResidencyList, not by the per-entry getJSON
		// loop that getSaveProfileEducationMap uses.
		if(mResidencyList.size() > 0) {
			profileMap.put("residencyList", DBResidency.getResidencyList(mResidencyList));
		}
		if(mClinicalInterests.length() > 0) {
			profileMap.put("clinicalInterests", mClinicalInterests);
		}
		// Gender and accepting-new-patients are always sent as their codes.
		profileMap.put("gender", mGender.getCode());
		profileMap.put("acceptingNewPatients", mAcceptingNewPatients.getCode());
		profileMap.put("acceptedInsuranceIdList", (new JSONArray(mAcceptedInsuranceIdList)));
		// True only when the bridge singleton reports HostApp.STM as the host app. The value is a
		// Boolean, not a string.
		profileMap.put("createdInAthenaText", (PDBridge.getInstance().getHostApp() == HostApp.STM));
		return profileMap;
	}
	
	/**
	 * getClaimProfileMap fills and returns this same map, so the putAll adds nothing new.
	 */
	public HashMap<String, Object> getClaimPublicProfileMap(HashMap<String, Object> profileMap) {
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();
		}
		// The "Y" marker and the NPI go in before the shared claim fields, and getClaimProfileMap
		// puts neither key, so the shared fields never replace these two.
		profileMap.put("wasPublicProfileMe", "Y");
		profileMap.put("publicProfileNpi", mPublicProfileNpi);
		// getClaimProfileMap writes into this same map, so any caller entry under a claim key such
		// as firstName is replaced by this profile's value.
		profileMap.putAll(getClaimProfileMap(profileMap));
		return profileMap;
	}
	
	/**
	 * Same shape as the public-profile claim, but passes through the stored wasPublicProfileMe
	 * value, which must be non-null.
	 */
	public HashMap<String, Object> getClaimEpocProfileMap(HashMap<String, Object> profileMap) {
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();
		}
		// Sends whatever flag the profile already holds rather than a fixed "Y", and this variant
		// adds no NPI.
		profileMap.put("wasPublicProfileMe", mWasPublicProfileMe.toString());
		profileMap.putAll(getClaimProfileMap(profileMap));
		return profileMap;
	}
	
	/**
	 * Carries only the directory opt-in choice, as the string "true" or "false", added to the map
	 * given or to a new one.
	 */
	public HashMap<String, Object> getOptInMap(HashMap<String, Object> profileMap) {
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();
		}
		profileMap.put("optedInDirectory", "" + mOptedInDirectory);
		return profileMap;
	}
	
	/*
	 * profile map that should only be used when user selects "this is not me"
	 */
	public HashMap<String, Object> getThisIsNotMeProfileMap(HashMap<String, Object> profileMap) {
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();
		}
		// Sends only four entries: the user id as a string, the "N" marker, the NPI and a blank
		// website. No profile fields are included.
		profileMap.put("userId", "" + mUserId);
		profileMap.put("wasPublicProfileMe", "N");
		profileMap.put("publicProfileNpi", mPublicProfileNpi);
		profileMap.put("website", "");
		return profileMap;
	}
	
	/**
	 * Unlike the claim map, this map sends every value even when it is blank or unset. An
	 * unselected specialty goes out as "-1", and null names are put as null. The spoken-language
	 * id list is sent whole as a JSONArray, while the single language id is not sent.
	 */
	public HashMap<String, Object> getSaveProfileBasicMap(HashMap<String, Object> profileMap) {
		if(profileMap == null) {
			profileMap = new HashMap<String, Object>();			
		}		
		profileMap.put("firstName", mFirstName);
		profileMap.put("lastName", mLastName);
		profileMap.put("gender", mGender.getCode());
		profileMap.put("spokenLanguagesIdList", new JSONArray(mSpokenLanguagesIdList));
		profileMap.put("primarySpecialtyId", "" + mPrimarySpecialtyId);
		profileMap.put("primarySpecialtyBoardCertified", mPrimarySpecialtyBoardCertified.getCode());
		profileMap.put("secondarySpecialtyId", "" + mSecondarySpecialtyId);
		profileMap.put("secondarySpecialtyBoardCertified", mSecondarySpecialtyBoardCertified.getCode());
						
		// isUserOwned is a Boolean true in all three save maps.
		profileMap.put("isUserOwned", true);
		return profileMap;
	}
	
	/**
	 * Always starts from a new map and sends every practice field, even when it is empty. The
	 * state and practice-type ids are put as Integer values here, not as strings as in the claim
	 * map.
	 */
	public HashMap<String, Object> getSaveProfilePracticeMap() {
		HashMap<String, Object> profileMap = new HashMap<String, Object>();
		profileMap.put("practiceName", mPracticeName);
		profileMap.put("practiceAddress", mPracticeAddress);
		profileMap.put("practiceCity", mPracticeCity);
		profileMap.put("practiceStateId", mPracticeStateId);
		profileMap.put("practiceZip", mPracticeZip);
		profileMap.put("practicePhone", mPracticePhone);
		profileMap.put("practiceFax", mPracticeFax);
		profileMap.put("website", mPracticeWebsite);
		profileMap.put("practiceTypeId", mPracticeTypeId);
		profileMap.put("acceptingNewPatients", mAcceptingNewPatients.getCode());
		profileMap.put("acceptedInsuranceIdList", (new JSONArray(mAcceptedInsuranceIdList)));
		profileMap.put("hospitalAffiliationIdList", (new JSONArray(mHospitalAffiliationIdList)));
		profileMap.put("isUserOwned", true);
		return profileMap;
	}
	
	/**
	 * 
	 * @param hospitalSpecialtiesVisible - also adds professional associations and education display flags
	 * @return request map for saving the education section
	 */
	public HashMap<String, Object> getSaveProfileEducationMap(boolean hospitalSpecialtiesVisible) {
		// mResidencyList must be non-null, since the loop iterates it directly; an empty list
		// sends an empty residencyList array.
		HashMap<String, Object> profileMap = new HashMap<String, Object>();
		JSONArray residencyListJsonArray = new JSONArray();
    	for(DBResidency residency : mResidencyList) {
    		residencyListJsonArray.put(residency.getJSON());
    	}	
    	profileMap.put("residencyList", residencyListJsonArray);
    	profileMap.put("isUserOwned", true);
    	// When the flag is false, only the residencies and isUserOwned are sent. The association
    	// ids, unboxed to ints, and the two display flags, as Booleans, are added only when the
    	// flag is true.
    	if(hospitalSpecialtiesVisible) {
	    	JSONArray professionalAssociationJsonArray = new JSONArray();
	    	for(Integer pAID : mProfessionalOrgIdList) {
	    		professionalAssociationJsonArray.put(pAID.intValue());
	    	}
	    	profileMap.put("professionalAssociationIdList", professionalAssociationJsonArray);
	    	profileMap.put("displayMedicalSchool", mDisplayMedicalSchool);
			profileMap.put("displayGraduationYear", mDisplayGraduationYear);
    	} 
		return profileMap;
	}

	/**
	 * Starts from the basic-info map and adds a blank practice, education and interests section,
	 * keeping only this profile's zip code. Unset ids are sent as "-1" strings, and empty lists as
	 * empty JSON arrays built from Collections.EMPTY_LIST.
	 */
	public HashMap<String, Object> getCreateProfileMap() {
		HashMap<String, Object> profileMap = getSaveProfileBasicMap(null);
		profileMap.put("hasProfile", "true");
    	profileMap.put("practiceZip", mPracticeZip);
    	profileMap.put("practiceTypeId", "-1");
    	profileMap.put("practiceName", "");
    	profileMap.put("practiceAddress", "");
    	profileMap.put("practiceCity", "");
    	profileMap.put("practiceStateId", "-1");
    	profileMap.put("practicePhone", "");
    	profileMap.put("practiceFax", "");
    	profileMap.put("website", "");
    	profileMap.put("acceptedInsuranceIdList", (new JSONArray(Collections.EMPTY_LIST)));
    	profileMap.put("hospitalAffiliationIdList", (new JSONArray(Collections.EMPTY_LIST)));
    	profileMap.put("professionalAssociationIdList", (new JSONArray(Collections.EMPTY_LIST)));
    	profileMap.put("residencyList", (new JSONArray(Collections.EMPTY_LIST)));
    	profileMap.put("clinicalInterests", "");
    	// Sent as the literal "false" rather than a Ternary code.
    	profileMap.put("acceptingNewPatients", "false");
		// Opt-in goes in as a Boolean here, while getOptInMap sends the same key as a string.
		profileMap.put("optedInDirectory", mOptedInDirectory);
		return profileMap;
	}
	
	/**
	 * Builds a subset of fields, with most numbers and booleans stringified through "" +, and
	 * wraps them under "userProfile" so the one-argument constructor can read the result. Names,
	 * gender, contact fields, the practice name, address and phone, and the specialty ids are not
	 * included, so those come back unset after a round trip.
	 */
	public JSONObject toJSON() {
		HashMap<String, Object> profileMap = new HashMap<String, Object>();
		profileMap.put("userId", "" + mUserId);
		profileMap.put("optedInDirectory", mOptedInDirectory);
		
		
		profileMap.put("publicProfileNpi", mPublicProfileNpi);
		
		profileMap.put("profilePicUrl", mProfilePicUrl);
		profileMap.put("profilePicMimeType", mProfilePicMimeType);
		profileMap.put("occupationId", "" + mOccupationId);
		profileMap.put("occupation", mOccupation);
		profileMap.put("verified", "" + mVerified);
		profileMap.put("primarySpecialty", mPrimarySpecialty);
		profileMap.put("secondarySpecialty", mSecondarySpecialty);
		profileMap.put("spokenLanguagesIdList", (new JSONArray(mSpokenLanguagesIdList)));
		profileMap.put("spokenLanguagesList", (new JSONArray(mSpokenLanguagesList)));
		profileMap.put("spokenLanguage", mLanguage);
		//primary practice info
		profileMap.put("practiceType", mPracticeType);
		profileMap.put("practiceState", mPracticeState);
		profileMap.put("acceptedInsuranceIdList", (new JSONArray(mAcceptedInsuranceIdList)));
		profileMap.put("acceptedInsuranceList", (new JSONArray(mAcceptedInsuranceList)));
		profileMap.put("hospitalAffiliationList", (new JSONArray(mHospitalAffiliationList)));
		profileMap.put("professionalAssociationIdList", (new JSONArray(mProfessionalOrgIdList)));
		profileMap.put("professionalAssociationList", (new JSONArray(mProfessionalOrgList)));
		profileMap.put("medicalSchoolId", mMedicalSchoolId);		
		profileMap.put("medicalSchool", mMedicalSchool);
		profileMap.put("graduationYear", "" + mGraduationYear);
		profileMap.put("displayGraduationYear", "" + mDisplayGraduationYear);
		profileMap.put("displayMedicalSchool", "" + mDisplayMedicalSchool);
		profileMap.put("isStmMessageable", "" + mIsStmMessageable);
		profileMap.put("isIdentityVerified", "" + mIsIdentityVerified);
		// The flat field map becomes the inner object, and a second one-entry map then nests it
		// under the "userProfile" key.
		JSONObject mainJson = new JSONObject(profileMap);
		HashMap<String, Object> userProfileMap = new HashMap<String, Object>();
		userProfileMap.put("userProfile", mainJson);
		
		return new JSONObject(userProfileMap);
	
	}
	
	/**
	 * used by Parcel to recreate instances - do not remove
	 */
	public static final Parcelable.Creator<DirectoryProfile> CREATOR = new Parcelable.Creator<DirectoryProfile>() {
		// Parcel calls this to rebuild instances; it delegates to the private Parcel constructor,
		// and newArray only sizes an empty array.
		@Override
		public DirectoryProfile createFromParcel(Parcel in) {
		return new DirectoryProfile(in);
		}
		@Override
		public DirectoryProfile[] newArray(int size) {
		return new DirectoryProfile[size];
		}
	};
	
	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes fields in the exact order the Parcel constructor reads them. Gender and the Ternary
	 * fields go out as code strings, so they must be non-null, and booleans go out as 1 or 0.
	 * mMyFavorite is not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mUserId);
		dest.writeInt(mHasProfile ? 1 : 0);
		dest.writeString(mWasPublicProfileMe);
		dest.writeInt(mOptedInDirectory ? 1 : 0);
		dest.writeString(mPublicProfileNpi);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mGender.getCode());
		dest.writeString(mProfilePicUrl);
		dest.writeString(mProfilePicMimeType);
		dest.writeInt(mOccupationId);
		dest.writeString(mOccupation);
		dest.writeInt(mVerified ? 1 : 0);
		dest.writeInt(mPrimarySpecialtyId);
		dest.writeString(mPrimarySpecialty);
		dest.writeString(mPrimarySpecialtyBoardCertified.getCode());
		dest.writeInt(mSecondarySpecialtyId);
		dest.writeString(mSecondarySpecialty);
		dest.writeString(mSecondarySpecialtyBoardCertified.getCode());
		// writeList tags each element with its type, and readList on the other side decodes it
		// with the supplied class loader.
		dest.writeList(mSpokenLanguagesIdList);
		dest.writeList(mSpokenLanguagesList);
		dest.writeInt(mLanguageId);
		dest.writeString(mLanguage);
		dest.writeInt(mIsSpecialtyRequired ? 1 : 0);
		dest.writeString(mEmail);
		dest.writeString(mMobileNumber);
		dest.writeInt(mPracticeTypeId);
		dest.writeString(mPracticeType);
		dest.writeString(mPracticeName);
		dest.writeString(mPracticeAddress);
		dest.writeString(mPracticeCity);
		dest.writeInt(mPracticeStateId);
		dest.writeString(mPracticeState);
		dest.writeString(mPracticeZip);
		dest.writeString(mPracticePhone);
		dest.writeString(mPracticeFax);
		dest.writeString(mPracticeWebsite);
		dest.writeString(mAcceptingNewPatients.getCode());
		dest.writeList(mAcceptedInsuranceIdList);
		dest.writeList(mAcceptedInsuranceList);
		dest.writeList(mHospitalAffiliationIdList);
		dest.writeList(mHospitalAffiliationList);
		dest.writeList(mProfessionalOrgIdList);
		dest.writeList(mProfessionalOrgList);
		// Pairs with readTypedList and DBResidency.CREATOR in the Parcel constructor.
		dest.writeTypedList(mResidencyList);
		dest.writeString(mMedicalSchoolId);
		dest.writeString(mMedicalSchool);
		dest.writeInt(mGraduationYear);
		dest.writeInt(mDisplayMedicalSchool ? 1 : 0);
		dest.writeInt(mDisplayGraduationYear ? 1 : 0);
		dest.writeString(mClinicalInterests);
		dest.writeInt(mIsStmMessageable ? 1 : 0);
		dest.writeInt(mIsIdentityVerified ? 1 : 0);
		dest.writeInt(mWasPublicDataAccepted ? 1 : 0);
		dest.writeInt(mWasCreatedInAthenaText ? 1 : 0);
		dest.writeInt(mIsUserOwned ? 1 : 0);
		dest.writeInt(mPromptImportPractice ? 1 : 0);
		dest.writeInt(mPromptImportEducation ? 1 : 0);
		dest.writeInt(mIsEmailLinked ? 1 : 0);
	}
	
	/**
	 * Multi-line dump of every field except mMyFavorite, including email and mobile number. Its
	 * layout matches neither the JSON nor the request-map formats.
	 */
	@Override
	public String toString() {
		return "META INFO "
		    	+ "\n" + "id:" + mUserId 
		    	+ "\n" + " wasPublicProfileMe:" + mWasPublicProfileMe
		    	+ "\n" + " hasProfile:" + mHasProfile
		    	+ "\n" + " optedInDirectory:" + mOptedInDirectory
		    	+ "\n" + " publicProfileNpi:" + mPublicProfileNpi 
				+ "\n" + " BASIC INFO "
				+ "\n" + "firstName:" + mFirstName 
				+ "\n" + " lastName:" + mLastName 
				+ "\n" + " gender:" + mGender 
				+ "\n" + " profilePicUrl:" + mProfilePicUrl 
				+ "\n" + " profilePicMimeType:" + mProfilePicMimeType 
				+ "\n" + " occupationId:" + mOccupationId 
				+ "\n" + " occupation:" + mOccupation 
				+ "\n" + " verified:" + mVerified 
				+ "\n" + " primarySpecialtyId:" + mPrimarySpecialtyId 
				+ "\n" + " primarySpecialty:" + mPrimarySpecialty 
				+ "\n" + " primarySpecialtyBoardCertified:" + mPrimarySpecialtyBoardCertified 
				+ "\n" + " secondarySpecialtyId:" + mSecondarySpecialtyId 
				+ "\n" + " secondarySpecialty:" + mSecondarySpecialty 
				+ "\n" + " secondarySpecialtyBoardCertified:" + mSecondarySpecialtyBoardCertified 
				+ "\n" + " spokenLanguagesIdList:" + mSpokenLanguagesIdList 
				+ "LanguageId:" + mLanguageId 
				+ "\n" + " Language:" + mLanguage 
				+ "\n" + " spokenLanguagesList:" + mSpokenLanguagesList 
				+ "\n" + " isSpecialtyRequired:" + mIsSpecialtyRequired 
				+ "\n" + " CONTACT INFO "
				+ "\n" + "email:" + mEmail 
				+ "\n" + " mobileNumber:" + mMobileNumber 
				+ "\n" + " PRACTICE INFO "
				+ "\n" + "practiceTypeId:" + mPracticeTypeId 
				+ "\n" + " practiceType:" + mPracticeType 
				+ "\n" + " practiceName:" + mPracticeName 
				+ "\n" + " practiceAddress:" + mPracticeAddress 
				+ "\n" + " practiceCity:" + mPracticeCity 
				+ "\n" + " practiceStateId:" + mPracticeStateId 
				+ "\n" + " practiceState:" + mPracticeState 
				+ "\n" + " practiceZip:" + mPracticeZip 
				+ "\n" + " practicePhone:" + mPracticePhone 
				+ "\n" + " practiceFax:" + mPracticeFax 
				+ "\n" + " website:" + mPracticeWebsite 
				+ "\n" + " acceptingNewPatients:" + mAcceptingNewPatients 
				+ "\n" + " acceptedInsuranceIdList:" + mAcceptedInsuranceIdList 
				+ "\n" + " acceptedInsuranceList:" + mAcceptedInsuranceList 
				+ "\n" + " hospitalAffiliationIdList:" + mHospitalAffiliationIdList 
				+ "\n" + " hospitalAffiliationList:" + mHospitalAffiliationList 
				+ "\n" + " NETWORKS "
				+ "\n" + "professionalOrganizationIdList:" + mProfessionalOrgIdList 
				+ "\n" + " professionalOrganizationList:" + mProfessionalOrgList 
				+ "\n" + " residencyList:" + mResidencyList 
				+ "\n" + " medicalSchoolId:" + mMedicalSchoolId 
				+ "\n" + " medicalSchool:" + mMedicalSchool 
				+ "\n" + " graduationYear:" + mGraduationYear 
				+ "\n" + " displayGraduationYear:" + mDisplayGraduationYear 
				+ "\n" + " displayMedicalSchool:" + mDisplayMedicalSchool
				+ "\n" + " clinicalInterests:" + mClinicalInterests
				+ "\n" + "isStmMessageable:" + mIsStmMessageable
				+ "\n" + "isIdentityVerified:" + mIsIdentityVerified
				+ "\n" + "wasPublicDataAccepted:" + mWasPublicDataAccepted
				+ "\n" + "wasCreatedInAthenaText:" + mWasCreatedInAthenaText
				+ "\n" + "isUserOwned:" + mIsUserOwned
				+ "\n" + "promptImportPractice:" + mPromptImportPractice
				+ "\n" + "promptImportEducation:" + mPromptImportEducation
				+ "\n" + "isEmailLinked:" + mIsEmailLinked;
	}

	/**
	 * Sets the flag that the JSON and Parcel paths fill and isSpecialtyRequired returns; no
	 * request map sends it.
	 */
	public void setIsSpecialtyRequired(boolean isSpecialtyRequired) {
		mIsSpecialtyRequired = isSpecialtyRequired;
		
	}
}
