package com.melsanex.directory.data;

import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DirectorySolrSearchResult is utility class to make and hold data received in JSON for Directory
 * flows
 */
public class DirectorySolrSearchResult implements DirectoryResultInterface{
    
    /** The primary specialty identifier. */
    private int primarySpecialtyId; // "primarySpecialtyId":6.0
    
    /** The last name. */
    private String lastName;
    
    /** The distance. */
    private double distance; // "distance":189.98225
    
    /** The secondary specialty id. */
    private int secondarySpecialtyId; // "secondarySpecialtyId":12.0,
    
    /** The first name. */
    private String firstName;
    
    /** The secondary specialty. */
    private String secondarySpecialty; // "secondarySpecialty":"Emergency Medicine",
    
    /** The primary specialty. */
    private String primarySpecialty; // "primarySpecialty":"Anesthesiology",
    
    /** The key identifier. */
    private String keyIdentifier;
    
    /** The data source id. */
    private int dataSourceId;
    
    /** The is hidden. */
    private boolean isHidden;

    /**
     * Filled from the "stmData" key, not from a key with this name.
     */
    private boolean isAthenaTextUser;

    /**
     * Never read from JSON. It stays false unless setHasLinkedEmail is called.
     */
    private boolean hasLinkedEmail;

    /**
     * Only the JSON constructor sets this. Objects from the value constructor return null.
     */
    private String profilePicUrl;

    /**
     * True once the JSON constructor has read every field without error.
     */
    private boolean parsedFromJson;

    /**
     * Instantiates a new directory search result.
     * 
     * @param primarySpecialtyId
     *            the primary specialty id
     * @param lastName
     *            the last name
     * @param distance
     *            the distance
     * @param secondarySpecialtyId
     *            the secondary specialty id
     * @param firstName
     *            the first name
     * @param secondarySpecialty
     *            the secondary specialty
     * @param primarySpecialty
     *            the primary specialty
     * @param keyIdentifier
     *            the key identifier
     * @param dataSourceId
     *            the data source id
     * @param isHidden
     *            the is hidden
     * @param isAthenaTextUser
     *            the isAthenaTextUser
     */
    public DirectorySolrSearchResult(int primarySpecialtyId,
                                     String lastName,
                                     double distance,
                                     int secondarySpecialtyId,
                                     String firstName,
                                     String secondarySpecialty,
                                     String primarySpecialty,
                                     String keyIdentifier,
                                     int dataSourceId,
                                     boolean isHidden, boolean isAthenaTextUser) {
        // hasLinkedEmail and profilePicUrl are not parameters here, so they stay false and null.
        super();
        this.primarySpecialty = primarySpecialty;
        this.lastName = lastName;
        this.distance = distance;
        this.secondarySpecialtyId = secondarySpecialtyId;
        this.firstName = firstName;
        this.secondarySpecialty = secondarySpecialty;
        this.primarySpecialtyId = primarySpecialtyId;
        this.keyIdentifier = keyIdentifier;
        this.dataSourceId = dataSourceId;
        this.isHidden = isHidden;
        this.isAthenaTextUser = isAthenaTextUser;
    }

    /**
     * Instantiates a new directory search result based on the JSON data received in response.
     * 
     * @param json
     *            the json
     */
    public DirectorySolrSearchResult(JSONObject json) {
        // Reads fewer fields than DirectorySearchResult. secondarySpecialtyId, secondarySpecialty
        // and isHidden are never read and stay 0, null and false. A JSONException stops the
        // reading, leaving later fields at their defaults; the exception is not rethrown.
        try {
            primarySpecialtyId = DirectoryUtils.getIntValue(json, "primarySpecialtyId");
            lastName = DirectoryUtils.getStringValue(json, "lastName");
            // A missing "distance" is allowed here and leaves distance at 0.0.
            if (json.has("distance")) {
                distance = DirectoryUtils.getDoubleValue(json, "distance");
            }

            firstName = DirectoryUtils.getStringValue(json, "firstName");
            primarySpecialty = DirectoryUtils.getStringValue(json, "primarySpecialty");
            keyIdentifier = DirectoryUtils.getStringValue(json, "keyIdentifier");
            dataSourceId = DirectoryUtils.getIntValue(json, "dataSourceId");
            // The text-user flag comes from the "stmData" key.
            isAthenaTextUser = DirectoryUtils.getBooleanValue(json, "stmData");
            profilePicUrl = DirectoryUtils.getStringValue(json, "profilePicUrl");
            parsedFromJson = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the search results.
     * 
     * @param jsonObject
     *            the json object
     * @return the search results
     */
    public static List<DirectorySolrSearchResult> getSearchResults(JSONObject jsonObject) {
        // Results sit at providerResponse.response.docs. A missing "providerResponse" gives an
        // empty list. If "response" or "docs" is missing, a JSONException is caught and an empty
        // list is returned.
        List<DirectorySolrSearchResult> returnLs = new ArrayList<DirectorySolrSearchResult>();
        if (jsonObject != null) {
            try {
                if (jsonObject.has("providerResponse")) {
                    JSONArray searchResults  = jsonObject.getJSONObject("providerResponse")
                            .getJSONObject("response").getJSONArray("docs");
                    if (searchResults != null && searchResults.length() > 0) {
                        for (int i = 0; i < searchResults.length(); i++) {
                            JSONObject searchObj = searchResults.getJSONObject(i);
                            // Entries whose fields failed to parse are skipped.
                            DirectorySolrSearchResult result = new DirectorySolrSearchResult(searchObj);
                            if (result.parsedFromJson) {
                                returnLs.add(result);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // An error on one element ends the loop and keeps the results read so far.
                EPOCLogger.e("Error occuered while parsing:" + e);
                e.printStackTrace();
            }
        }
        return returnLs;
    }

    /**
     * Gets the primary specialty id.
     * 
     * @return the primarySpecialtyId
     */
    public int getPrimarySpecialtyId() {
        return primarySpecialtyId;
    }

    /**
     * Sets the primary specialty id.
     * 
     * @param primarySpecialtyId
     *            the primarySpecialtyId to set
     */
    public void setPrimarySpecialtyId(int primarySpecialtyId) {
        this.primarySpecialtyId = primarySpecialtyId;
    }

    /**
     * Gets the last name.
     * 
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets the last name.
     * 
     * @param lastName
     *            the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Gets the distance.
     * 
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Sets the distance.
     * 
     * @param distance
     *            the distance to set
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Gets the secondary specialty id.
     * 
     * @return the secondarySpecialtyId
     */
    public int getSecondarySpecialtyId() {
        return secondarySpecialtyId;
    }

    /**
     * Sets the secondary specialty id.
     * 
     * @param secondarySpecialtyId
     *            the secondarySpecialtyId to set
     */
    public void setSecondarySpecialtyId(int secondarySpecialtyId) {
        this.secondarySpecialtyId = secondarySpecialtyId;
    }

    /**
     * Gets the first name.
     * 
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets the first name.
     * 
     * @param firstName
     *            the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Gets the secondary specialty.
     * 
     * @return the secondarySpecialty
     */
    public String getSecondarySpecialty() {
        return secondarySpecialty;
    }

    /**
     * Sets the secondary specialty.
     * 
     * @param secondarySpecialty
     *            the secondarySpecialty to set
     */
    public void setSecondarySpecialty(String secondarySpecialty) {
        this.secondarySpecialty = secondarySpecialty;
    }

    /**
     * Gets the primary specialty.
     * 
     * @return the primarySpecialty
     */
    public String getPrimarySpecialty() {
        return primarySpecialty;
    }

    /**
     * Sets the primary specialty.
     * 
     * @param primarySpecialty
     *            the primarySpecialty to set
     */
    public void setPrimarySpecialty(String primarySpecialty) {
        this.primarySpecialty = primarySpecialty;
    }

    /**
     * Gets the key identifier.
     * 
     * @return the key identifier
     */
    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    /**
     * Sets the key identifier.
     * 
     * @param keyIdentifier
     *            the new key identifier
     */
    public void setKeyIdentifier(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Gets the data source id.
     * 
     * @return the data source id
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Sets the data source id.
     * 
     * @param dataSourceId
     *            the new data source id
     */
    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Gets the hidden state.
     * 
     * @return the hidden state
     */
    public boolean getHiddenState() {
        return isHidden;
    }

    /**
     * Sets the hidden state.
     * 
     * @param isHidden
     *            the new hidden state
     */
    public void setHiddenState(boolean isHidden) {
        this.isHidden = isHidden;
    }
    
    /**
     * This is the only way to change the flag after construction.
     */
    public void setIsAthenaTextUser(boolean isAthenaTextUser){
        this.isAthenaTextUser = isAthenaTextUser;
    }

    /**
     * Get Athena Text Registration Status
     * @return true if found else false
     */
    public boolean getIsAthenaTextUser(){
        return isAthenaTextUser;
    }

    /**
     * Exposes the flag read from "stmData" through the shared interface.
     */
    @Override
    public boolean isATextUser() {
        return getIsAthenaTextUser();
    }

    /**
     * Returns false unless setHasLinkedEmail was called. The JSON constructor does not set it.
     */
    public boolean hasLinkedEmail() {
        return hasLinkedEmail;
    }

    public void setHasLinkedEmail(boolean hasLinkedEmail) {
        this.hasLinkedEmail = hasLinkedEmail;
    }

    @Override
    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    /**
     * Takes the first character of each name, without changing case. For example, "Ann" and "lee"
     * give "Al". A missing or empty first name gives just "l", and if both names are missing the
     * result is "".
     */
    public String getInitials() {
        String initials = "";
        if (firstName != null && !firstName.isEmpty()) {
            initials += firstName.substring(0, 1);
        }
        if (lastName != null && !lastName.isEmpty()) {
            initials += lastName.substring(0, 1);
        }
        return initials;
    }

    /**
     * This type always reports itself as coming from directory search.
     */
    @Override
    public boolean isInviteFromDirectorySearch() {
        return true;
    }
}
