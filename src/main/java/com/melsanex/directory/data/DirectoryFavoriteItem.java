/*
 * Represents a favorite contact as a directory search result with no distance, and converts it to
 * and from JSON. getJsonObject writes the same keys the inherited JSON constructor reads, apart
 * from distance, so a written item can be rebuilt through the JSONObject constructor.
 * getFavoriteResults turns a response's favoriteContacts array into a list of items.
 */
package com.melsanex.directory.data;

import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryFavoriteItem extends DirectorySearchResult {

  public DirectoryFavoriteItem(int primarySpecialtyId,
                               String lastName,
                               int secondarySpecialtyId,
                               String firstName,
                               String secondarySpecialty,
                               String primarySpecialty,
                               String keyIdentifier,
                               int dataSourceId,
                               boolean isHidden) {
    // Favorites carry no distance, so 0.0 fills that slot of the parent constructor.
    super(primarySpecialtyId,
            lastName,
            0.0,
            secondarySpecialtyId,
            firstName,
            secondarySpecialty,
            primarySpecialty,
            keyIdentifier,
            dataSourceId,
            isHidden);
  }

  public DirectoryFavoriteItem(JSONObject jsonObject) {
    super(jsonObject);
  }

  public JSONObject getJsonObject(){
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("primarySpecialtyId", getPrimarySpecialtyId());
      jsonObject.put("lastName", getLastName());
      jsonObject.put("secondarySpecialtyId", getSecondarySpecialtyId());
      jsonObject.put("firstName", getFirstName());
      jsonObject.put("secondarySpecialty", getSecondarySpecialty());
      jsonObject.put("primarySpecialty", getPrimarySpecialty());
      jsonObject.put("keyIdentifier", getKeyIdentifier());
      jsonObject.put("dataSourceId", getDataSourceId());
      jsonObject.put("isHidden", getHiddenState());
    } catch (JSONException e) {
      // If a put fails, the partly filled object is still returned.
      e.printStackTrace();
    }

    return jsonObject;
  }

  public static List<DirectoryFavoriteItem> getFavoriteResults(JSONObject jsonObject) {
    List<DirectoryFavoriteItem> returnLs = new ArrayList<DirectoryFavoriteItem>();
    // A null object or a missing favoriteContacts key gives an empty list rather than null.
    if (jsonObject != null) {
      try {
        if (jsonObject.has("favoriteContacts")) {
          JSONArray searchResults = jsonObject.getJSONArray("favoriteContacts");
          if (searchResults != null && searchResults.length() > 0) {
            // A parse error partway through ends the loop, but items added before it stay in the
            // returned list.
            for (int i = 0; i < searchResults.length(); i++) {
              JSONObject searchObj = searchResults.getJSONObject(i);
              returnLs.add(new DirectoryFavoriteItem(searchObj));
            }
          }
        }
      } catch (JSONException e) {
        EPOCLogger.e("Error occuered while parsing:" + e);
        e.printStackTrace();
      }
    }
    return returnLs;
  }
}
