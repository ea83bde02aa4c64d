/*
 * Represents one suggested colleague and converts it between a database cursor row, a server JSON
 * object and ContentValues for the suggested_colleague table. Both factory methods end in the full
 * constructor, and getContentData writes the same column names that objectFromCursor reads. The
 * value -1 marks an absent id or user id: objectFromCursor turns SQL NULL into -1, and
 * getContentData turns -1 back into NULL. objectFromJSON always passes -1 as the user id, so a
 * colleague built from JSON keeps userId -1 until setUserId is called.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;

import java.util.Locale;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

public class STSuggestedColleague extends STSecureModel implements DirectoryResultInterface{

    private int id;
    private int userId;
    private int dataSourceId;
    private String keyIdentifier;
    private String firstName;
    private String lastName;
    private String primarySpecialty;
    private String city;
    private String state;
    private boolean idVerified;
    private boolean isATextUser;
    private boolean hasLinkedEmail;
    private String profilePicUrl;
    private String profilePicMimeType;
    private int rank;

    /**
     * Stores every argument exactly as given; trimming and capitalizing of names happen only
     * later, in getContentData.
     */
    public STSuggestedColleague(int id, int userId, int dataSourceId, String keyIdentifier,
                                String firstName, String lastName, String primarySpecialty,
                                String city, String state, boolean idVerified, boolean isATextUser,
                                boolean hasLinkedEmail, String profilePicUrl, String profilePicMimeType,
                                int rank) {
        this.id = id;
        this.userId = userId;
        this.dataSourceId = dataSourceId;
        this.keyIdentifier = keyIdentifier;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primarySpecialty = primarySpecialty;
        this.city = city;
        this.state = state;
        this.idVerified = idVerified;
        this.isATextUser = isATextUser;
        this.hasLinkedEmail = hasLinkedEmail;
        this.profilePicUrl = profilePicUrl;
        this.profilePicMimeType = profilePicMimeType;
        this.rank = rank;
    }

    /**
     * Reads the row the cursor is positioned on. Only _id and USER_ID are checked for NULL, and
     * both become -1. The flag columns are true for any non-zero value. Any exception raised while
     * reading is logged and rethrown as EPOCDBException.
     */
    public static STSuggestedColleague objectFromCursor(Cursor c) throws EPOCDBException {
        try {
            return new STSuggestedColleague(
                    !c.isNull(c.getColumnIndex("_id")) ? c.getInt(c.getColumnIndex("_id")) : -1,
                    !c.isNull(c.getColumnIndex("USER_ID")) ? c.getInt(c.getColumnIndex("USER_ID")) : -1,
                    c.getInt(c.getColumnIndex("SOURCE_ID")),
                    c.getString(c.getColumnIndex("KEY_ID")),
                    c.getString(c.getColumnIndex("FIRST_NAME")),
                    c.getString(c.getColumnIndex("LAST_NAME")),
                    c.getString(c.getColumnIndex("PRIMARY_SPECIALTY")),
                    c.getString(c.getColumnIndex("CITY")),
                    c.getString(c.getColumnIndex("STATE")),
                    c.getInt(c.getColumnIndex("ID_VERIFIED")) != 0,
                    c.getInt(c.getColumnIndex("IS_ATEXT")) != 0,
                    c.getInt(c.getColumnIndex("HAS_LINKED_EMAIL")) != 0,
                    c.getString(c.getColumnIndex("PROFILE_PIC_URL")),
                    c.getString(c.getColumnIndex("PROFILE_PIC_MIME")),
                    c.getInt(c.getColumnIndex("RANK")));
        } catch (Exception ex) {
            EPOCLogger.e(ex.getMessage(), ex);
            throw new EPOCDBException(ex, "Error creating object from database",
                                      0,
                                      "STSuggestedColleague",
                                      "objectFromCursor");
        }
    }

    public static STSuggestedColleague objectFromJSON(JSONObject json) throws EPOCJSONException {
        // The id arrives as text and is parsed, so "42" gives 42, while a missing value, an empty
        // string or the literal text "null" gives -1.
        int id = idStringToInt(json.optString("suggestedColleagueId"));
        // optInt yields 0 for a missing key, unlike id and rank, which fall back to -1.
        int dataSourceId = json.optInt("dataSourceId");
        String keyIdentifier = optJsonString(json, "keyIdentifier");
        String firstName = optJsonString(json, "firstName");
        String lastName = optJsonString(json, "lastName");
        String primarySpecialty = optJsonString(json, "primarySpecialty");
        String city = optJsonString(json, "city");
        String state = optJsonString(json, "state");
        // A missing or non-boolean value reads as false for this flag and the next two.
        boolean idVerified = json.optBoolean("idVerified");
        boolean isATextUser = json.optBoolean("isATextUser");
        boolean hasLinkedEmail = json.optBoolean("hasLinkedEmail");
        String profilePicUrl = optJsonString(json, "profilePicUrl");
        String profilePicMimeType = optJsonString(json, "profilePicMimeType");
        // Rank goes through the same text parsing as the id, so a missing rank becomes -1, not 0.
        int rank = idStringToInt(json.optString("rank"));
        return new STSuggestedColleague(id, -1, dataSourceId, keyIdentifier, firstName, lastName,
                                        primarySpecialty, city, state, idVerified, isATextUser,
                                        hasLinkedEmail, profilePicUrl, profilePicMimeType, rank);
    }

    /**
     * Produces the row form that objectFromCursor reads back, with the same column names.
     */
    public ContentValues getContentData(boolean forSync) {
        ContentValues cv = new ContentValues();
        // Storing NULL for -1 lets objectFromCursor restore -1, so the absent-id marker survives a
        // save and a reload.
        cv.put("_id", id != -1 ? id : null);
        cv.put("USER_ID", userId != -1 ? userId : null);
        // Names are trimmed and capitalized here, so the stored row can differ from the in-memory
        // fields, and a null name is stored as an empty string.
        cv.put("FIRST_NAME", capitalizeString(firstName));
        cv.put("LAST_NAME", capitalizeString(lastName));
        cv.put("PRIMARY_SPECIALTY", primarySpecialty);
        cv.put("CITY", city);
        cv.put("STATE", state);
        // Booleans are stored as 1 or 0, matching the non-zero test in objectFromCursor.
        cv.put("ID_VERIFIED", idVerified ? 1 : 0);
        cv.put("IS_ATEXT", isATextUser ? 1 : 0);
        cv.put("SOURCE_ID", dataSourceId);
        cv.put("KEY_ID", keyIdentifier);
        cv.put("HAS_LINKED_EMAIL", hasLinkedEmail ? 1 : 0);
        cv.put("PROFILE_PIC_URL", profilePicUrl);
        cv.put("PROFILE_PIC_MIME", profilePicMimeType);
        cv.put("RANK", rank);
        return cv;
    }

    @Override
    public String getTableName() {
        return "suggested_colleague";
    }

    /**
     * Returns the same constant false for every instance.
     */
    @Override
    public boolean isInviteFromDirectorySearch() {
        return false;
    }

    /**
     * Trims the text and then uppercases only the first character: " bob " gives "Bob" and "x"
     * gives "X". An empty string or a null gives "". The rest of the text keeps its case, so
     * "mCdonald" gives "MCdonald".
     */
    private String capitalizeString(String str) {
        String result = "";
        if (str != null) {
            result = str.trim();
            if (result.length() == 1) {
                result = result.toUpperCase(Locale.US);
            } else if (result.length() > 1) {
                result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
            }
        }
        return result;
    }

    /**
     * Returns -1 for null, empty or the text "null"; any other text goes to Integer.parseInt,
     * which throws NumberFormatException if it is not a number.
     */
    private static int idStringToInt(String idString) {
        int idInt = -1;
        if (idString != null) {
            if (!idString.equals("null") && !idString.isEmpty()) {
                idInt = Integer.parseInt(idString);
            }
        }
        return idInt;
    }

    /**
     * Takes the first character of each name that is non-null and non-empty, unchanged in case:
     * "Ann" and "Lee" give "AL", and a missing last name gives just "A".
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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getProfilePicMimeType() {
        return profilePicMimeType;
    }

    public void setProfilePicMimeType(String profilePicMimeType) {
        this.profilePicMimeType = profilePicMimeType;
    }

    public boolean hasLinkedEmail() {
        return hasLinkedEmail;
    }

    public void setHasLinkedEmail(boolean hasLinkedEmail) {
        this.hasLinkedEmail = hasLinkedEmail;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public void setKeyIdentifier(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPrimarySpecialty() {
        return primarySpecialty;
    }

    public void setPrimarySpecialty(String primarySpecialty) {
        this.primarySpecialty = primarySpecialty;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isIdVerified() {
        return idVerified;
    }

    public void setIdVerified(boolean idVerified) {
        this.idVerified = idVerified;
    }

    public boolean isATextUser() {
        return isATextUser;
    }

    public void setATextUser(boolean ATextUser) {
        isATextUser = ATextUser;
    }
}
