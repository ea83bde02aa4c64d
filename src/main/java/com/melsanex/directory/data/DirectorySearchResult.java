package com.melsanex.directory.data;

import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DirectorySearchResult is utility class to make and hold data received in JSON for Directory
 * flows
 */
public class DirectorySearchResult {
  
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
   * Instantiates a new directory search result.
   * 
   * @param primarySpecialtyId
   *          the primary specialty id
   * @param lastName
   *          the last name
   * @param distance
   *          the distance
   * @param secondarySpecialtyId
   *          the secondary specialty id
   * @param firstName
   *          the first name
   * @param secondarySpecialty
   *          the secondary specialty
   * @param primarySpecialty
   *          the primary specialty
   * @param keyIdentifier
   *          the key identifier
   * @param dataSourceId
   *          the data source id
   * @param isHidden
   *          the is hidden
   */
  public DirectorySearchResult(int primarySpecialtyId,
                               String lastName,
                               double distance,
                               int secondarySpecialtyId,
                               String firstName,
                               String secondarySpecialty,
                               String primarySpecialty,
                               String keyIdentifier,
                               int dataSourceId,
                               boolean isHidden) {
    // Values are stored as given, with no checks. Null names and any id are kept.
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
  }
  
  /**
   * Instantiates a new directory search result based on the JSON data received in response.
   * 
   * @param json
   *          the json
   */
  public DirectorySearchResult(JSONObject json) {
    // Fields are read in this order. A JSONException stops the reading, so fields before the
    // failing key keep their parsed values and later ones keep their defaults (0, null, 0.0,
    // false). The exception is not rethrown, so the object is always constructed.
    try {
      primarySpecialtyId = DirectoryUtils.getIntValue(json, "primarySpecialtyId");
      lastName = DirectoryUtils.getStringValue(json, "lastName");
      // Unlike DirectorySolrSearchResult, there is no presence check here, so a missing "distance"
      // is left to DirectoryUtils.
      distance = DirectoryUtils.getDoubleValue(json, "distance");
      secondarySpecialtyId = DirectoryUtils.getIntValue(json, "secondarySpecialtyId");
      firstName = DirectoryUtils.getStringValue(json, "firstName");
      secondarySpecialty = DirectoryUtils.getStringValue(json, "secondarySpecialty");
      primarySpecialty = DirectoryUtils.getStringValue(json, "primarySpecialty");
      keyIdentifier = DirectoryUtils.getStringValue(json, "keyIdentifier");
      dataSourceId = DirectoryUtils.getIntValue(json, "dataSourceId");
      isHidden = DirectoryUtils.getBooleanValue(json, "isHidden");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Gets the search results.
   * 
   * @param jsonObject
   *          the json object
   * @return the search results
   */
  public static List<DirectorySearchResult> getSearchResults(JSONObject jsonObject) {
    // Reads the "searchResults" array. Null input or a missing key gives an empty list, never
    // null.
    List<DirectorySearchResult> returnLs = new ArrayList<DirectorySearchResult>();
    if (jsonObject != null) {
      try {
        if (jsonObject.has("searchResults")) {
          JSONArray searchResults = jsonObject.getJSONArray("searchResults");
          if (searchResults != null && searchResults.length() > 0) {
            for (int i = 0; i < searchResults.length(); i++) {
              JSONObject searchObj = searchResults.getJSONObject(i);
              // Every element becomes a result even when some of its fields failed to parse,
              // because the constructor swallows those errors.
              returnLs.add(new DirectorySearchResult(searchObj));
            }
          }
        }
      } catch (JSONException e) {
        // An error on an element ends the loop. Results parsed before it stay in the returned
        // list.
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
   *          the primarySpecialtyId to set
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
   *          the lastName to set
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
   *          the distance to set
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
   *          the secondarySpecialtyId to set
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
   *          the firstName to set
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
   *          the secondarySpecialty to set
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
   *          the primarySpecialty to set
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
   *          the new key identifier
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
   *          the new data source id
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
    // Serialized by DirectoryFavoriteItem under the "isHidden" key, so renaming that key breaks
    // stored favorites.
    return isHidden;
  }
  
  /**
   * Sets the hidden state.
   * 
   * @param isHidden
   *          the new hidden state
   */
  public void setHiddenState(boolean isHidden) {
    this.isHidden = isHidden;
  }
}
