/*
 * Holds one NPI record as plain strings plus a claimed flag, filled either by objectFromJSON or by
 * the constructor and then read or changed through getters and setters. Nothing here validates,
 * formats or parses the values.
 */
package com.melsanex.stm.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class STNpiHolder {

    private String mNpi;
    private String mFirstName;
    private String mLastName;
    private String mTaxonomy;
    private String mAddress;
    private String mCity;
    private String mState;
    private String mZip;
    private boolean isClaimed;
    /**
     * Kept as the raw lastModDate string, with no date parsing.
     */
    private String mModificationDate;

    public STNpiHolder(String npi, String firstName, String lastName, String taxonomy, String address,
                       String city, String state, String zip, boolean isClaimed, String modificationDate) {
        // Arguments are stored as given, so a null passed to the constructor stays null.
        this.mNpi = npi;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mTaxonomy = taxonomy;
        this.mAddress = address;
        this.mCity = city;
        this.mState = state;
        this.mZip = zip;
        this.isClaimed = isClaimed;
        this.mModificationDate = modificationDate;
    }

    public static STNpiHolder objectFromJSON(JSONObject jsonNpi) throws JSONException {
        // Uses only the opt getters, so nothing here throws on an absent key: a missing string
        // gives an empty string and a missing claimed flag gives false. lastModDate has no
        // explicit fallback, but optString still returns an empty string when that key is absent.
        // A JSON null value comes back as the text "null", because this class does not use
        // STModel's helper.
        return new STNpiHolder(jsonNpi.optString("npi", ""), jsonNpi.optString("firstName", ""),
                jsonNpi.optString("lastName", ""), jsonNpi.optString("taxonomy", ""),
                jsonNpi.optString("address", ""), jsonNpi.optString("city", ""),
                jsonNpi.optString("state", ""), jsonNpi.optString("zip", ""),
                jsonNpi.optBoolean("claimed", false), jsonNpi.optString("lastModDate"));
    }

    public String getNpi() {
        return mNpi;
    }

    public void setNpi(String mNpi) {
        this.mNpi = mNpi;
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

    public String getTaxonomy() {
        return mTaxonomy;
    }

    public void setTaxonomy(String mTaxonomy) {
        this.mTaxonomy = mTaxonomy;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String mZip) {
        this.mZip = mZip;
    }

    public boolean isClaimed() {
        return isClaimed;
    }

    public void setClaimed(boolean claimed) {
        isClaimed = claimed;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(String mModificationDate) {
        this.mModificationDate = mModificationDate;
    }
}
