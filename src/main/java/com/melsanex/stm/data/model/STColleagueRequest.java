/*
 * Converts one colleague request between three forms: a row of the encrypted database read by
 * objectFromCursor, a server JSON object read by objectFromJSON, and the ContentValues that
 * getContentData builds for writing, with getTableName naming the target table. The cursor column
 * names and the ContentValues keys are the same eleven, so a request written and read back keeps
 * every field. Fields are private and have no setters, so these two factories are the only way
 * values get in.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

/**
 * Model for one row of the "COLLEAGUE_REQUEST" table: a user asking to become a colleague. Status 1
 * is open and 2 dismissed on the server; 100 (accepted) and 101 (dismissed) mark local choices not
 * yet sent.
 */
public class STColleagueRequest extends STSecureModel {

	/**
	 * Holds the "_id" column locally and the server's "id" in JSON, so a request saved from JSON
	 * keeps its server id as its row id.
	 */
	private int id;
	private int requestUserId;
	private String firstName;
	private String lastName;
	private String primarySpecialty;
	private String secondarySpecialty;
	private int status;
	private String message;
	private String profilePicUrl;
	private String profilePicMimeType;
	private String lastModifiedOn;

	/**
	 * Reads the columns of the COLLEAGUE_REQUEST queries. Any failure, including a missing column,
	 * is logged and rethrown as EPOCDBException.
	 */
	public static STColleagueRequest objectFromCursor(Cursor cursor) throws EPOCDBException {
		try {
			STColleagueRequest request = new STColleagueRequest();
			// Each column is looked up by name, so the query may return the columns in any order,
			// but it must include all eleven.
			request.id = cursor.getInt(cursor.getColumnIndex("_id"));
			request.requestUserId = cursor.getInt(cursor.getColumnIndex("REQUEST_USER_ID"));
			request.firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
			request.lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
			request.primarySpecialty = cursor.getString(cursor.getColumnIndex("PRIMARY_SPECIALTY"));
			request.secondarySpecialty = cursor.getString(cursor.getColumnIndex("SECONDARY_SPECIALTY"));
			request.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
			request.message = cursor.getString(cursor.getColumnIndex("MESSAGE"));
			request.profilePicUrl = cursor.getString(cursor.getColumnIndex("PROFILE_PIC_URL"));
			request.profilePicMimeType = cursor.getString(cursor.getColumnIndex("PROFILE_PIC_MIME"));
			request.lastModifiedOn = cursor.getString(cursor.getColumnIndex("LAST_MODIFIED_ON"));
			return request;
		} catch (Exception e) {
			EPOCLogger.e(e.getMessage(), e);
			throw new EPOCDBException(e, "Error creating object from database", 0, "STColleagueRequest", "objectFromCursor");
		}
	}

	/**
	 * Reads one entry of "connectionRequests": id, requestUserId, firstName, lastName,
	 * primarySpecialty, secondarySpecialty, requestStatus, message, profilePicUrl,
	 * profilePicMimeType, lastModifiedOn. Missing numbers become 0 and missing strings null.
	 */
	public static STColleagueRequest objectFromJSON(JSONObject jsonObject) {
		STColleagueRequest request = new STColleagueRequest();
		// optInt gives 0 for a missing key or a value it cannot read as a number, and converts
		// numeric text, so "42" becomes 42.
		request.id = jsonObject.optInt("id");
		request.requestUserId = jsonObject.optInt("requestUserId");
		request.firstName = getJsonString(jsonObject, "firstName");
		request.lastName = getJsonString(jsonObject, "lastName");
		request.primarySpecialty = getJsonString(jsonObject, "primarySpecialty");
		request.secondarySpecialty = getJsonString(jsonObject, "secondarySpecialty");
		// The JSON key is requestStatus while the column is STATUS; both carry the same status
		// codes.
		request.status = jsonObject.optInt("requestStatus");
		request.message = getJsonString(jsonObject, "message");
		request.profilePicUrl = getJsonString(jsonObject, "profilePicUrl");
		request.profilePicMimeType = getJsonString(jsonObject, "profilePicMimeType");
		request.lastModifiedOn = getJsonString(jsonObject, "lastModifiedOn");
		return request;
	}

	@Override
	public ContentValues getContentData(boolean isInsert) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("REQUEST_USER_ID", requestUserId);
		values.put("FIRST_NAME", firstName);
		values.put("LAST_NAME", lastName);
		values.put("PRIMARY_SPECIALTY", primarySpecialty);
		values.put("SECONDARY_SPECIALTY", secondarySpecialty);
		values.put("STATUS", status);
		values.put("MESSAGE", message);
		values.put("PROFILE_PIC_URL", profilePicUrl);
		values.put("PROFILE_PIC_MIME", profilePicMimeType);
		values.put("LAST_MODIFIED_ON", lastModifiedOn);
		return values;
	}

	@Override
	public String getTableName() {
		return "COLLEAGUE_REQUEST";
	}

	/**
	 * First letters of first and last name, skipping a missing part.
	 */
	public String getInitials() {
		// Built up from an empty string: "Jo" and "Smith" give "JS", a first name "Ana" with a
		// null last name gives "A", and neither name gives "".
		String initials = "";
		if (firstName != null && !firstName.isEmpty()) {
			initials += firstName.substring(0, 1);
		}
		if (lastName != null && !lastName.isEmpty()) {
			initials += lastName.substring(0, 1);
		}
		return initials;
	}

	public int getId() {
		return id;
	}

	public int getRequestUserId() {
		return requestUserId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * secondarySpecialty, profilePicMimeType and lastModifiedOn have no getters; they only travel
	 * between JSON, cursor and ContentValues.
	 */
	public String getPrimarySpecialty() {
		return primarySpecialty;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}
}
