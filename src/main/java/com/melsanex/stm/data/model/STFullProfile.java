/*
 * Plain holder for a user profile: first and last name, primary specialty with its id, occupation
 * with a numeric id, practice city and state, work ZIP, and an error code. The fields are
 * package-private, so classes in this package can read and write them without the accessors.
 */
package com.melsanex.stm.data.model;

public class STFullProfile {

    String mFirstName;
    String mLastName;
    String mPrimarySpecialty;
    String mWorkZip;
    String mPrimarySpecialtyId;
    String mOccupation;
    String mPracticeCity;
    String mPracticeState;
    /**
     * Unlike the specialty id, which is a string, the occupation id is an int, so it defaults to 0
     * rather than null.
     */
    int mOccupationId;
    int mErrorCode;

    /**
     * A new profile starts with error code 1 rather than 0; all other fields stay null or 0 until
     * set.
     */
    public STFullProfile() {
        mErrorCode = 1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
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

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getPrimarySpecialty() {
        return mPrimarySpecialty;
    }

    public void setPrimarySpecialty(String primarySpecialty) {
        mPrimarySpecialty = primarySpecialty;
    }

    public String getWorkZip() {
        return mWorkZip;
    }

    public void setWorkZip(String workZip) {
        mWorkZip = workZip;
    }

    public String getPrimarySpecialtyId() {
        return mPrimarySpecialtyId;
    }

    public void setPrimarySpecialtyId(String primarySpecialtyId) {
        mPrimarySpecialtyId = primarySpecialtyId;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setOccupationId(int occupationId) {
        mOccupationId = occupationId;
    }

    public int getOccupationId() {
        return mOccupationId;
    }

    public void setOccupation(String occupation) {
        mOccupation = occupation;
    }

    public String getPracticeCity() {
        return mPracticeCity;
    }

    public void setPracticeCity(String practiceCity) {
        mPracticeCity = practiceCity;
    }

    public String getPracticeState() {
        return mPracticeState;
    }

    public void setPracticeState(String practiceState) {
        mPracticeState = practiceState;
    }

}
