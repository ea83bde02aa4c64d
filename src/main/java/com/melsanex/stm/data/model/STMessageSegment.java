/*
 * Models one segment of a chat message, such as text, a drug reference, a participant start, add
 * or leave event, or an attachment, and converts it between three forms: server JSON, a database
 * row and outgoing JSON. objectFromJSON and arrayListFromJSONObject build segments from a server
 * array, using each element's array index as its order and marking it synced and non-draft.
 * objectFromCursor rebuilds a segment from a row, and getContentData produces the column values
 * written back. The tableName field, set by setIsDraft or setTableName, picks which table
 * getTableName reports. The name helpers turn the stored comma-separated user IDs into readable
 * names, from either a participant list or the colleagues table.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STMessageSegment extends STSecureModel {

	/**
	 * Stored as defaultText when the JSON has neither defaultText nor text, or when the chosen
	 * value is empty.
	 */
	private static final String ERROR_FRAGMENT_MSG = "This message cannot be displayed. Try downloading the latest version of athenaText.";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_DRUG = "drug";
	public static final String TYPE_STARTED = "started";
	public static final String TYPE_ADDED = "added";
	public static final String TYPE_LEFT = "left";
	public static final String TYPE_ATTACHMENT = "attachment";
	public static final String TYPE_FACESHEET = "facesheet";

	/**
	 * The variant code hasPreview searches for, matched as an exact string.
	 */
	public static final String VARIANT_PREVIEW_1 = "3";
	/**
	 * Only the no-argument constructor keeps this default; the full constructor and setState
	 * overwrite it.
	 */
	private int state = 3;

	/**
	 * Starts as the regular table; setIsDraft switches between the draft and regular tables, and
	 * setTableName can set any name.
	 */
	String tableName = "message_fragment";

	private int messageId;
	private String fragmentType;
	private String contentId;
	private String fragmentText;
	/**
	 * Comma-separated integer IDs with no spaces, e.g. a JSON array [12, 34] is stored as "12,34".
	 */
	private String userIDs;
	/**
	 * Position of the segment within its message; objectFromJSON uses the element's index in the
	 * server array.
	 */
	private int orderedBy;
	private String defaultText;
	private String contentType;
	private String filename;
	/**
	 * Integer variant codes kept as strings; persisted joined by commas in the VARIANTS column.
	 */
	private String[] variants;
	private int width;
	private int height;
	private String expirationDate;

	public STMessageSegment() {
	}

	/**
	 * The last two parameters are expiration date and then default text; variants, contentType and
	 * filename are not set here and stay null.
	 */
	public STMessageSegment(int messageId, String fragmentType,
			String contentId, String fragmentText, String userIDs,
			int orderedBy, int state, int width, int height, String expiration_date,
			String default_text) {
		this.messageId = messageId;
		this.fragmentType = fragmentType;
		this.contentId = contentId;
		this.fragmentText = fragmentText;
		this.userIDs = userIDs;
		this.orderedBy = orderedBy;
		this.state = state;
		this.width = width;
		this.height = height;
		this.expirationDate = expiration_date;
		this.defaultText = default_text;
	}

	/**
	 * The cursor must already be positioned on a row. Any exception, such as one from a missing
	 * column or a null VARIANTS value, is logged and rethrown as EPOCDBException.
	 */
	public static STMessageSegment objectFromCursor(Cursor cursor)
			throws EPOCDBException {

		try {
			STMessageSegment segment = new STMessageSegment(
					cursor.getInt(cursor.getColumnIndex("MESSAGE_ID")),
					cursor.getString(cursor.getColumnIndex("FRAGMENT_TYPE")),
					cursor.getString(cursor.getColumnIndex("CONTENT_ID")),
					cursor.getString(cursor.getColumnIndex("FRAGMENT_TEXT")),
					cursor.getString(cursor.getColumnIndex("USER_IDS")),
					cursor.getInt(cursor.getColumnIndex("ORDERED_BY")),
					cursor.getInt(cursor.getColumnIndex("STATE")),
					cursor.getInt(cursor.getColumnIndex("WIDTH")), 
					cursor.getInt(cursor.getColumnIndex("HEIGHT")),
					cursor.getString(cursor.getColumnIndex("EXPIRATION_DATE")),
					cursor.getString(cursor.getColumnIndex("DEFAULT_TEXT")));

			// Variants are read separately because the constructor has no parameter for them. An
			// empty VARIANTS value splits into a one-element array holding "", so hasPreview
			// returns false for it.
			String variants = cursor.getString(cursor
					.getColumnIndex("VARIANTS"));
			segment.setVariants(variants.split(","));

			return segment;
		} catch (Exception ex) {
			EPOCLogger.e(ex.getMessage(), ex);

			throw new EPOCDBException(ex, "Error creating object from database", 0,
					"STMessageFragment", "objectFromCursor");
		}
	}

	public static STMessageSegment objectFromJSON(int messageId,
			int order, JSONObject jsonSegment) throws EPOCJSONException {

		try {
			// userIds is optional; when absent the stored string is empty. A non-integer element
			// makes getInt throw, which fails the whole segment.
			JSONArray userIds = jsonSegment.optJSONArray("userIds");
			StringBuilder allUserIds = new StringBuilder();
			
			if (userIds != null) {

				int size = userIds.length();

				for (int i = 0; i < size; i++) {
					if (i > 0) {
						allUserIds.append(",");
					}
					
					allUserIds.append(userIds.getInt(i));
				}

			}

			String defaultText = null;
			
			// defaultText wins over text when both exist; only if neither key exists, or the
			// chosen value is empty, does the error message take over.
			if (jsonSegment.has("defaultText")){
				defaultText = jsonSegment.getString("defaultText");
			} else if (jsonSegment.has("text")) {
				defaultText = jsonSegment.getString("text");
			}
			
			if  (defaultText == null ) {
				defaultText = ERROR_FRAGMENT_MSG; 				
			} else if (defaultText.length() == 0) {
				defaultText = ERROR_FRAGMENT_MSG;
			}
			
			// Only type is required, since getString throws when it is missing; the other fields
			// fall back to "" or 0.
			STMessageSegment segment = new STMessageSegment(messageId,
					jsonSegment.getString("type"),
					jsonSegment.optString("contentId"),
					jsonSegment.optString("text"), allUserIds.toString(),
					order, STDataConstants.MessageStates.STATE_SYNCED, jsonSegment.optInt("width", 0),
					jsonSegment.optInt("height", 0), jsonSegment.optString("expirationDate", ""), defaultText);

			// Server segments always go to the regular fragment table, never the draft one.
			segment.setIsDraft(false);
			
			// Variants are read only for attachments, and a missing or empty array leaves variants
			// null. For example [1, 3] becomes {"1", "3"}, for which hasPreview is true.
			if (segment.getFragmentType().equals(TYPE_ATTACHMENT)) {
				JSONArray jsonVariants = jsonSegment.optJSONArray("variants");
				if (jsonVariants!=null && jsonVariants.length()>0) {
					String[] variants = new String[jsonVariants.length()];
					for (int i = 0; i < variants.length; i++) {
						variants[i] = String.valueOf(jsonVariants.getInt(i));
					}
					segment.setVariants(variants);
				}
			}

			return segment;
		} catch (JSONException ex) {

			EPOCLogger.e("Exception: " + ex, ex);

			throw new EPOCJSONException(ex, 0, "STMessageSegment",
					"objectFromJSON");
		}
	}

	/**
	 * A null array gives an empty list. One malformed element throws and no partial list is
	 * returned.
	 */
	public static ArrayList<STMessageSegment> arrayListFromJSONObject(
			int messageId, JSONArray array) throws JSONException,
			EPOCJSONException {
		ArrayList<STMessageSegment> retVal = new ArrayList<STMessageSegment>();

		if (array != null) {
			int size = array.length();

			for (int i = 0; i < size; i++) {
				JSONObject segment = array.getJSONObject(i);

				retVal.add(objectFromJSON(messageId, i, segment));
			}
		}

		return retVal;
	}

	/**
	 * Text and drug segments return their stored text. Started events use short names (first name
	 * plus last initial), while added and left events use full names. Any other type, including
	 * attachment and facesheet, yields the "Unknown Segment Type" label.
	 */
	public String getSegmentText() {

		String retVal = "";

		if (fragmentType.equals(TYPE_TEXT)) {
			retVal = fragmentText;
		} else if (fragmentType.equals(TYPE_STARTED)) {

			retVal += "Started with: " + getUserNamesForUserIDs(true, false);

		} else if (fragmentType.equals(TYPE_ADDED)) {

			retVal = "Added: " + getUserNamesForUserIDs(false, false);

		} else if (fragmentType.equals(TYPE_LEFT)) {

			retVal = "Left: " + getUserNamesForUserIDs(false, false);

		} else if (fragmentType.equals(TYPE_DRUG)) {
			retVal = fragmentText;
		} else {
			retVal = "Unknown Segment Type: " + fragmentType;
		}

		return retVal;
	}

	/**
	 * Resolves names from the given participant list rather than the database, in the list's
	 * order. Other users are always shown in short form; showLastForFirst affects only the current
	 * user's name. When includeCurrentUser is false and the current user is among the IDs, that
	 * name is put first. When it is true, the current user is left out entirely.
	 */
	public String getUserNamesForUserIDsWith(
			ArrayList<STParticipant> participants, boolean showLastForFirst,
			boolean includeCurrentUser) {

		StringBuilder retVal = new StringBuilder();

		if (userIDs != null && userIDs.length() > 0) {

			// Matching compares strings, so a participant with ID 12 matches only the exact token
			// "12".
			List<String> userIds = Arrays.asList(userIDs.split(","));

			if (participants != null && !participants.isEmpty()) {
				STUser currentUser = STUser.getCurrentUser();

				// With no authenticated user the ID stays 0, so only a participant with ID 0 would
				// be treated as the current user. A non-numeric userID makes parseInt throw out of
				// this method.
				int currentUserId = 0;

				if (currentUser != null && currentUser.authenticated()) {
					currentUserId = Integer.parseInt(currentUser.userID());
				}

				boolean foundCurrentUser = false;
				for (STParticipant participant : participants) {
					if (userIds.contains(String.valueOf(participant.getUserId()))) {

						if (participant.getUserId() == currentUserId) {
							foundCurrentUser = true;
						} else {

							if (retVal.length() > 0) {
								retVal.append(", ");
							}

							retVal.append((getDisplayName(
									participant.getFirstName(),
									participant.getLastName(), true)));
						}
					}
				}

				// Example: IDs "5,7", current user 5 named Ana Lopez, showLastForFirst true, other
				// participant Ben Cruz gives "Ana L, Ben C".
				if (foundCurrentUser && !includeCurrentUser && currentUser != null) {

					String meValue = getDisplayName(
							currentUser.getFirstName(),
							currentUser.getLastName(), showLastForFirst);

					if (retVal.length() > 0) {
						meValue += ", ";
					}

					meValue += retVal.toString();

					return meValue;
				}
			}
		}

		return retVal.toString();
	}

	public String getUserNamesForUserIDs(boolean showLastForFirst,
			boolean includeCurrentUser) {

		// Looks the IDs up in the colleagues table and lists names in the order getColleagues
		// returns them. A database error is logged and the method then returns an empty string.
		STDataManager dm = STAppControl.getInstance().getDatabase();

		StringBuilder retVal = new StringBuilder();

		if (userIDs != null && userIDs.length() > 0) {

			String whereClause = STDataManager.buildWhereClauseForColumn(
					"USER_ID", userIDs.split(","));

			ArrayList<STColleague> colleagues = null;
			try {
				colleagues = dm.getColleagues(whereClause, null);
			} catch (EPOCDBException e) {
				EPOCLogger.e("Exception: " + e, e);
			}

			if (colleagues != null && !colleagues.isEmpty()) {
				STUser currentUser = STUser.getCurrentUser();

				int currentUserId = 0;

				if (currentUser != null && currentUser.authenticated()) {
					currentUserId = Integer.parseInt(currentUser.userID());
				}

				boolean foundCurrentUser = false;
				for (int i = 0; i < colleagues.size(); i++) {

					STColleague coll = colleagues.get(i);

					if (coll.getUserId() == currentUserId) {
						foundCurrentUser = true;
					} else {

						if (retVal.length() > 0) {
							retVal.append(", ");
						}
						
						// Support accounts are shown under a generic name
						if (coll.hasRole("CaTS")) {
							// This label replaces the name whatever showLastForFirst says.
							retVal.append("athenaText Support");
						} else {
							retVal.append(getDisplayName(coll.getFirstName(), coll.getLastName(), showLastForFirst));	
						}
						
						
					}
				}

				// Same rule as in getUserNamesForUserIDsWith: the current user goes first only
				// when includeCurrentUser is false.
				if (foundCurrentUser && !includeCurrentUser && currentUser != null) {
					String meValue = getDisplayName(currentUser.getFirstName(),
							currentUser.getLastName(), showLastForFirst);

					if (retVal.length() > 0) {
						meValue += ", ";
					}

					meValue += retVal.toString();

					return meValue;
				}
			}
		}

		return retVal.toString();
	}
	
	/**
	 * True as soon as any variant string equals the preview code; null variants give false.
	 */
	public boolean hasPreview() {
		boolean retVal = false;
		
		if (variants!=null) {
			for (int i = 0; i < variants.length; i++) {
				if (variants[i].equals(VARIANT_PREVIEW_1)) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * The expiration string must be parseable by STDataManager.stringDateToDate. Returns true only
	 * once the current time is strictly after that moment.
	 */
	public boolean isExpired() {
		Calendar cal = Calendar.getInstance();
		Date exp_date = STDataManager.stringDateToDate(this.expirationDate);
		cal.setTime(exp_date);
		
		Calendar calNow = Calendar.getInstance();
		
		return calNow.after(cal);
	}

	public int getMessageId() {
		return messageId;
	}

	public String getFragmentType() {
		return fragmentType;
	}

	public String getContentId() {
		return contentId;
	}

	public String getFragmentText() {
		return fragmentText;
	}

	public String getUserIDs() {
		return userIDs;
	}

	public int getOrderedBy() {
		return orderedBy;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setFragmentType(String fragmentType) {
		this.fragmentType = fragmentType;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setFragmentText(String fragmentText) {
		this.fragmentText = fragmentText;
	}

	public void setUserIDs(String userIDs) {
		this.userIDs = userIDs;
	}

	public void setOrderedBy(int orderedBy) {
		this.orderedBy = orderedBy;
	}
	
	/**
	 * A later setIsDraft call replaces whatever name is set here.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Writes only the fields each type needs. Participant events send userIds as the comma-joined
	 * string, not as an array. Attachments add contentType, and any other type sends type alone.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("type", this.fragmentType);

		if (fragmentType.equals(TYPE_TEXT)) {
			json.put("text", this.fragmentText);
		} else if (fragmentType.equals(TYPE_DRUG)) {
			json.put("text", this.fragmentText);
			json.put("contentId", this.contentId);
		} else if (fragmentType.equals(TYPE_STARTED)
				|| fragmentType.equals(TYPE_ADDED)
				|| fragmentType.equals(TYPE_LEFT)) {
			json.put("userIds", this.userIDs);
		} else if (fragmentType.equals(TYPE_ATTACHMENT)) {
			json.put("contentType", contentType);
		}
		
		return json;
	}

	@Override
	public ContentValues getContentData(boolean isDraft) {
		ContentValues values = new ContentValues();

		values.put("MESSAGE_ID", messageId);
		values.put("FRAGMENT_TYPE", fragmentType);
		values.put("CONTENT_ID", contentId);
		values.put("FRAGMENT_TEXT", fragmentText);
		values.put("USER_IDS", userIDs);
		values.put("ORDERED_BY", orderedBy);
		values.put("WIDTH", width);
		values.put("HEIGHT", height);
		values.put("EXPIRATION_DATE", expirationDate);
		values.put("DEFAULT_TEXT", defaultText);

		// Example: {"1", "3"} is stored as "1,3". Null variants store "", which objectFromCursor
		// reads back as {""}.
		String variantsStr = "";
		if (variants != null) {
			for (int i = 0; i < variants.length; i++) {
				if (!variantsStr.isEmpty()) {
					variantsStr = variantsStr.concat(",");
				}
				variantsStr = variantsStr.concat(String.valueOf(variants[i]));
			}
		}
		values.put("VARIANTS", variantsStr);

		return values;
	}
	
	/**
	 * Same comma join as the VARIANTS column in getContentData, but without writing it anywhere.
	 */
	public String getVariantsString() {
		String variantsStr = "";
		if (variants != null) {
			for (int i = 0; i < variants.length; i++) {
				if (!variantsStr.isEmpty()) {
					variantsStr = variantsStr.concat(",");
				}
				variantsStr = variantsStr.concat(String.valueOf(variants[i]));
			}
		}
		
		return variantsStr;
	}

	@Override
	public String getTableName() {

		return tableName;
	}

	/**
	 * Short form is the first name plus the last name's initial, e.g. "Ana", "Lopez" gives "Ana
	 * L". It drops the initial when the last name is null or empty. The long form joins both names
	 * with a space.
	 */
	private String getDisplayName(String firstName, String lastName,
			boolean showLastForFirst) {
		String retVal = "";

		if (showLastForFirst) {

			retVal = firstName;

			if (lastName != null && lastName.length() > 0) {
				retVal += " " + lastName.substring(0, 1);
			}
		} else {
			retVal = firstName + " " + lastName;
		}

		return retVal;
	}
	
	public String getContentType() {
		return this.contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String[] getVariants() {
		return this.variants;
	}

	public void setVariants(String[] variants) {
		this.variants = variants;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Selects the table that getTableName reports, overwriting any name set through setTableName.
	 */
	public void setIsDraft(boolean isDraft) {
		tableName = isDraft ? "draft_message_fragment" : "message_fragment";
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
