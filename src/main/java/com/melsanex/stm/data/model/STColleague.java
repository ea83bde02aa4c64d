/*
 * Holds one colleague's contact record and converts it between three forms: rows of the local
 * colleague table (objectFromCursor, getContentData), full server JSON (objectFromJSON) and the
 * smaller participant JSON (objectFromParticipantJSON). The array fields roles, ref ids and
 * invitation criteria are stored in the table as joined strings and split on "," when loaded.
 * Flags are 0/1 ints. The busy-until and established dates are kept as strings and parsed into
 * cached Date objects only when first asked for. The name helpers show a fixed role label instead
 * of the person's name when the roles array holds one of the two role codes.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.sqllite.STDataManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies STSecureModel with the table name and the column values that getContentData builds.
 */
public class STColleague extends STSecureModel implements Serializable {
	
	/**
	 * Stands for a missing id or user id. getContentData writes it as SQL NULL and
	 * objectFromCursor reads NULL back as this value, so -1 survives a save and reload.
	 */
	public static final int INVALID_USERID = -1; 
	/**
	 * Role codes are matched exactly by hasRole against the roles array. The *RoleName strings
	 * below are what getShortName and getFullName show in place of the person's name.
	 */
	public static final String aTextRole = "aTextTeam";
	public static final String CaTSRole = "CaTS";
	
	public static final String aTextRoleName = "athenaText Team";
	public static final String CatsRoleName = "athenaText Support";
	
	/**
	 * getContentData does not write this field and objectFromCursor does not read it, so it lives
	 * only in memory.
	 */
	private boolean unSubscribed;
	/**
	 * Key of the row in the colleague table (the _id column), kept separately from userId.
	 */
	private int Id;
	private int userId;
	private String firstName;
	private String lastName;
	/**
	 * objectFromJSON always sets this to 1; other paths take it from the cursor or a setter.
	 */
	private int isColleague;
	private String[] roles;
	private String[] refIds;
	private String primarySpecialty;
	private String secondarySpecialty;
	private int occupationId;
	private String city;
	private String state;
	/**
	 * pending, hidden, blocked, blockedByColleague, notified and initialized are 0/1 flags.
	 * objectFromJSON maps a true JSON boolean to 1 and anything else, including a missing key, to
	 * 0.
	 */
	private int pending;
	private int hidden;
	private int blocked;
	private int blockedByColleague;
	/**
	 * Raw date string. getBusyUntilDateAsObject parses it through STDataManager.stringDateToDate.
	 */
	private String busyUntilDate;
	private int notified;
	private int initialized;
	
	private String profilePicUrl;
	private String profilePicMimeType;
	private String message;
	private String establishedDate;
	private boolean isNew;
	
	private int isEnterprise;
	
	private String[] invitationCriterias;
	
	/**
	 * Filled by getBusyUntilDateAsObject. Null means no date has been parsed yet or none is set.
	 */
	private Date busyUntilDateObj = null;
	
	/**
	 * Loaded only from the AVAILABLESTATE column and never written by getContentData. 0 is the
	 * default on every other path.
	 */
	private int availableState = 0;
	
	private Date establishedDateObj = null;
	
	/**
	 * These two fields are set from participant JSON or from optional cursor columns.
	 * getContentData does not write them.
	 */
	private boolean isWipeEnabled;
	private int retainDays;

	public STColleague() {}

    /**
     * Arguments are positional, so objectFromCursor and objectFromJSON must pass them in exactly
     * this order. availableState, isWipeEnabled and retainDays are not parameters; the callers set
     * them after construction.
     */
    public STColleague(int id, int userId, String firstName, String lastName, String primarySpecialty,
                       String secondarySpecialty, int occupationId, String city, String state, int pending,
                       int hidden, int blocked, int blockedByColleague, int notified, int initialized,
                       int isColleague, int isEnterprise, String busyUntilDate, String[] roles, String[] refIds,
                       String profilePicUrl, String profilePicMimeType, String establishedDate, String message, String[] invitationCriterias, boolean isNew) {
        super();
        Id = id;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primarySpecialty = primarySpecialty;
        this.secondarySpecialty = secondarySpecialty;
        this.occupationId = occupationId;
        this.city = city;
        this.state = state;
        this.pending = pending;
        this.hidden = hidden;
        this.blocked = blocked;
        this.blockedByColleague = blockedByColleague;
        this.notified = notified;
        this.initialized = initialized;
        this.isColleague = isColleague;
        this.isEnterprise = isEnterprise;
        this.busyUntilDate = busyUntilDate;
        this.roles = roles;
        this.refIds = refIds;
        this.profilePicUrl = profilePicUrl;
        this.profilePicMimeType = profilePicMimeType;
        this.establishedDate = establishedDate;
        this.message = message;
        this.invitationCriterias = invitationCriterias;
        this.isNew=isNew;
    }//STColleague()

    /**
     * Builds a colleague from the cursor's current row, looking up every column by name. Any
     * exception raised while reading is logged and rethrown as EPOCDBException.
     */
    public static STColleague objectFromCursor(Cursor cursor)
			throws EPOCDBException {

		STColleague colleague;
		try {
			
			// A NULL _id or USER_ID becomes INVALID_USERID instead of the 0 that getInt would
			// give. This keeps "no id" apart from a real id.
			int id = (cursor.isNull(cursor.getColumnIndex("_id")))? INVALID_USERID : cursor.getInt(cursor.getColumnIndex("_id")); 
			int userId = (cursor.isNull(cursor.getColumnIndex("USER_ID")))? INVALID_USERID : cursor.getInt(cursor.getColumnIndex("USER_ID"));
			// ROLES, REFIDS and INVITATION_CRITERIA hold comma-joined strings written by the
			// get*String methods. An empty stored string splits into a one-element array holding
			// "", not an empty array.
			colleague = new STColleague(
					id,
					userId,
					cursor.getString(cursor.getColumnIndex("FIRST_NAME")),
					cursor.getString(cursor.getColumnIndex("LAST_NAME")),
					cursor.getString(cursor.getColumnIndex("PRIMARY_SPECIALTY")),
					cursor.getString(cursor.getColumnIndex("SECONDARY_SPECIALTY")),
					cursor.getInt(cursor.getColumnIndex("OCCUPATION_ID")),
					cursor.getString(cursor.getColumnIndex("CITY")),
					cursor.getString(cursor.getColumnIndex("STATE")),
					cursor.getInt(cursor.getColumnIndex("PENDING")),
					cursor.getInt(cursor.getColumnIndex("HIDDEN")),
					cursor.getInt(cursor.getColumnIndex("BLOCKED")),
					cursor.getInt(cursor.getColumnIndex("BLOCKED_BY_COLLEAGUE")),
					cursor.getInt(cursor.getColumnIndex("NOTIFIED")),
					cursor.getInt(cursor.getColumnIndex("INITIALIZED")),
					cursor.getInt(cursor.getColumnIndex("IS_COLLEAGUE")),
					cursor.getInt(cursor.getColumnIndex("IS_ENTERPRISE")),
					cursor.getString(cursor.getColumnIndex("BUSYUNTILDATE")),
					cursor.getString(cursor.getColumnIndex("ROLES")).split(","),
					cursor.getString(cursor.getColumnIndex("REFIDS")).split(","),
					cursor.getString(cursor.getColumnIndex("PROFILE_PIC_URL")),
					cursor.getString(cursor.getColumnIndex("PROFILE_PIC_MIME")),
					cursor.getString(cursor.getColumnIndex("ESTABLISHED_DATE")),
					cursor.getString(cursor.getColumnIndex("MESSAGE")),
					cursor.getString(cursor.getColumnIndex("INVITATION_CRITERIA")).split(","),
					(cursor.getInt(cursor.getColumnIndex("IS_NEW")) != 0)
			);
			
			
			// Set after construction because the constructor does not take this value.
			colleague.availableState = cursor.getInt(cursor.getColumnIndex("AVAILABLESTATE"));
			
			// When the stored value is the MODELCALCULATE marker, the state is derived from the
			// flags instead.
			if(colleague.availableState == STDataConstants.AVAILABILITY_STATE_MODELCALCULATE)
				colleague.calcAvailableState();
			
			// getColumnIndex returns -1 when the query did not select the column, so a narrower
			// query leaves the defaults false and 0. A wipe value of 1 means true; any other value
			// means false.
			if (cursor.getColumnIndex("IS_WIPE_ENABLED") != -1)
			{
				colleague.setWipeEnabled(cursor.getInt(cursor.getColumnIndex("IS_WIPE_ENABLED")) == 1);	
			}
			
			if (cursor.getColumnIndex("RETAIN_DAYS") != -1)
			{
				colleague.setRetainDays(cursor.getInt(cursor.getColumnIndex("RETAIN_DAYS")));
			}
			
			return colleague;

		} catch (Exception e) {
			EPOCLogger.e(e.getMessage(), e);
			throw new EPOCDBException(e, "Error creating object from database", 0,
					"STColleague", "objectFromCursor");

		}
	}//objectFromCursor()

    /**
     * Builds a partial colleague with only ids, names, roles, wipe flag and retain days; every
     * other field keeps its default of null or 0. optString returns "" for a missing key, so
     * idStringToInt turns missing ids and retainDays into -1.
     */
    public static STColleague objectFromParticipantJSON(JSONObject jsonObject) throws EPOCJSONException {
		
		String roles[] = null;
		
		int id = idStringToInt(jsonObject.optString("id"));
		int userId = idStringToInt(jsonObject.optString("userId"));
		String firstName =  jsonObject.optString("firstName");
		String lastName =  jsonObject.optString("lastName");
		boolean isWipeEnabled =  jsonObject.optBoolean("wipeEnabled");
		int retainDays =  idStringToInt(jsonObject.optString("retainDays"));
		

    	// optString(i) turns a non-string entry into its string form. If "roles" is present but is
    	// not an array, getJSONArray throws, and that is rethrown as EPOCJSONException.
    	if (jsonObject.has("roles")){
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("roles");
				if (jsonArray != null) {
					roles = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						roles[i] = jsonArray.optString(i);
					}
				}
			} catch (JSONException e) {
				throw new EPOCJSONException(e, 0,
						STColleague.class.getName(), "objectFromJSON");
			}
		}
    	
    	STColleague colleague = new STColleague();
		colleague.setId(id);
		colleague.setUserId(userId);
		colleague.setFirstName(firstName);
		colleague.setLastName(lastName);
		colleague.setRoles(roles);
		colleague.setWipeEnabled(isWipeEnabled);
		colleague.setRetainDays(retainDays);
		
		return colleague;
	}//objectFromParticipantJSON
	
	/**
	 * Treats null, empty and the literal "null" (what optString gives for a JSON null) as -1.
	 * Example: "42" gives 42, "" gives -1. A non-numeric string makes Integer.parseInt throw
	 * NumberFormatException to the caller.
	 */
	private static int idStringToInt(String s) {
		if (s != null && !s.equals("null") && !s.isEmpty()) {
			return Integer.parseInt(s);
		}	
		return -1;
	}
	
	


	/**
	 * 
	 * @param jsonObject
	 * @return an STColleague parsed from the JSON.
	 * @throws EPOCJSONException
	 *             if the invitation criteria, roles or external ref ids are malformed.
	 */
	public static STColleague objectFromJSON(JSONObject jsonObject)
			throws EPOCJSONException {

		int pending = jsonObject.optBoolean("pending") ? 1 : 0;
		int hidden = jsonObject.optBoolean("hidden") ? 1 : 0;
		int blocked = jsonObject.optBoolean("blocked") ? 1 : 0;
		int blockedByColleague = jsonObject.optBoolean("blockedByColleague") ? 1 : 0;
		int notified = jsonObject.optBoolean("notified") ? 1 : 0;
		int initialized = jsonObject.optBoolean("initialized") ? 1 : 0;
		int isEnterprise = jsonObject.optBoolean("enterpriseUser") ? 1 : 0;
		// Replaces a null result with "", so this path never stores a null busy-until date.
		String busyUntilDate = getJsonString(jsonObject, "busyUntilDate");
		if (busyUntilDate == null) {
			busyUntilDate = "";
		}
		String[] invitationCriterias = null;
		String[] roles = null;
		String[] externalRefIds = null;
		
		
		// optString returns "" for a missing key, so an absent or empty "userId" falls back to the
		// lowercase "userid" key.
		String userIdStr = jsonObject.optString("userId");
		if(userIdStr.equalsIgnoreCase(""))
			userIdStr = jsonObject.optString("userid");
		
		int userId = idStringToInt(userIdStr);
		int id = idStringToInt(jsonObject.optString("id"));
		
		// Invitation criteria are read only for pending entries. The type of the first element
		// decides for the whole array. With type 3, that element's criteria replaces userId and
		// invitationCriterias stays null. Otherwise every element's "criteria" string is
		// collected, for example [{type:1,criteria:"c1"},{type:1,criteria:"c2"}] gives
		// ["c1","c2"].
		if ((pending == 1) && jsonObject.has("invitationCriteria")){
			try {
				JSONArray jsonArray = jsonObject.optJSONArray("invitationCriteria");
				if(jsonArray != null && jsonArray.length() != 0) {
					JSONObject criteriaObject = (JSONObject) jsonArray.get(0);
					int criteriaType = criteriaObject.getInt("type");
					if (criteriaType != 3) { // type 3: the criteria is the user id
						invitationCriterias = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							criteriaObject = (JSONObject) jsonArray.get(i);
							invitationCriterias[i] = criteriaObject.getString("criteria");
						}
					} else {
						userId = criteriaObject.getInt("criteria");
					}
				}
			} catch (JSONException e) {
				throw new EPOCJSONException(e, 0,
						STColleague.class.getName(), "objectFromJSON");
			}
		}
		{
			if (jsonObject.has("roles")) {
				try {
					JSONArray jsonArray = jsonObject.getJSONArray("roles");
					if (jsonArray != null) {
						roles = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							roles[i] = jsonArray.optString(i);
						}
					}
				} catch (JSONException e) {
					throw new EPOCJSONException(e,
							0, STColleague.class
									.getName(), "objectFromJSON");
				}
			}
		}
		// External ref ids become refIds, which matchesContact searches.
		if (jsonObject.has("externalRefIds")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("externalRefIds");
				if (jsonArray != null) {
					externalRefIds = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						externalRefIds[i] = jsonArray.optString(i);
					}
				}
			} catch (JSONException e) {
				throw new EPOCJSONException(e,
						0, STColleague.class
								.getName(), "objectFromJSON");
			}
		}

		String profilePicUrl = getJsonString(jsonObject, "profilePicUrl");
		String profilePicMimeType = getJsonString(jsonObject,
				"profilePicMimeType");
		String customInviteMessage = getJsonString(jsonObject,
				"customInviteMessage");

		// Server records are always marked isColleague = 1 and isNew = false. Wipe and retain
		// settings are not read on this path, so they stay false and 0.
		STColleague colleague = new STColleague(
				id,
				userId,
                jsonObject.optString("firstName"),
                jsonObject.optString("lastName"),
                getJsonString(jsonObject, "primarySpecialty"),
                getJsonString(jsonObject, "secondarySpecialty"),
				jsonObject.optInt("occupationId"),
				getJsonString(jsonObject, "city"),
				getJsonString(jsonObject, "state"),
				pending,
				hidden,
				blocked,
				blockedByColleague,
				notified,
				initialized,
                1,
                isEnterprise,
				busyUntilDate,
                roles,
                externalRefIds,
				profilePicUrl,
				profilePicMimeType,
                getJsonString(jsonObject, "establishedDate"),
                customInviteMessage,
                invitationCriterias,
                false);
		return colleague;
	}



	/**
	 * Calculate available state - used when the stored "availableState" is -1.
	 */
	private void calcAvailableState() {

		// Checks run in priority order: blockedByColleague, then blocked, then pending. A
		// colleague with none of these flags ends as AVAILABILITY_STATE_AVAILABLE.
		if (blockedByColleague == 1)
			availableState = STDataConstants.AVAILABILITY_STATE_BLOCKEDBYCOLLEAGUE;
		else if (blocked == 1)
			availableState = STDataConstants.AVAILABILITY_STATE_BLOCKED;
		else if (pending == 1)
			availableState = STDataConstants.AVAILABILITY_STATE_PENDING;
		else if (isBusy())
			availableState = STDataConstants.AVAILABILITY_STATE_AVAILABLE;
		else
			availableState = STDataConstants.AVAILABILITY_STATE_AVAILABLE;
	}

	/**
	 * True only while the current time is before the parsed busy-until date. With no date set, it
	 * returns false.
	 */
	public boolean isBusy() {

		Date date = getBusyUntilDateAsObject();
		if (date != null)
			return (new Date(System.currentTimeMillis()).before(getBusyUntilDateAsObject()));
		else
			return false;
	}
	
	public int getId() {
		return Id;
	}
	public int getUserId() {
		return userId;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Only the CaTS role swaps in a label here; the aText role does not. Otherwise the result is
	 * the first name plus the upper-cased first letter of the last name, for example "Ana" and
	 * "smith" give "Ana S". With no last name, only the first name is returned.
	 */
	public String getShortName()
	{
		if(hasRole(STColleague.CaTSRole))
			return STColleague.CatsRoleName;
		else if(getLastName() != null && !getLastName().isEmpty())
			return getFirstName() + " " + getLastName().substring(0, 1).toUpperCase(Locale.US);
		else
			return getFirstName();
	}
	
	/**
	 * The aText role is checked before the CaTS role. Names equal to the literal "null" in any
	 * case are skipped. Example: "Ana" and "Smith" give "Ana Smith"; a null last name gives "Ana "
	 * with a trailing space.
	 */
	public String getFullName() {
		String fullName = "";
		
		if(hasRole(STColleague.aTextRole))
			fullName = STColleague.aTextRoleName;
		else if(hasRole(STColleague.CaTSRole))
			fullName = STColleague.CatsRoleName;
		else {
			if(getFirstName() != null && !getFirstName().equalsIgnoreCase("null")) {
				fullName += getFirstName() + " ";
			}
			if(getLastName() != null && !getLastName().equalsIgnoreCase("null")) {
				fullName += getLastName();
			}
		}
		return fullName;
	}
	
	/**
	 * Role accounts get "". Otherwise the result is the first letter of each non-empty name with
	 * case unchanged, for example "Ana" and "smith" give "As".
	 */
	public String getInitials() {
		String initials = "";
		if(hasRole(STColleague.CaTSRole) || hasRole(STColleague.aTextRole)) {
			return initials;
		}else{
		
			if(firstName != null && !firstName.isEmpty()) {
				initials += firstName.substring(0, 1);
			}
			if(lastName != null && !lastName.isEmpty()) {
				initials += lastName.substring(0, 1);
			}
			
			return initials;
		}
	}
	
	public String getPrimarySpecialty() {
		return primarySpecialty;
	}
	public String getSecondarySpecialty() {
		return secondarySpecialty;
	}
	public int getOccupationId() {
		return occupationId;
	}
	public String getCity() {
		return city;
	}
	public String getState() {
		return state;
	}
	public int getPending() {
		return pending;
	}
	public int getHidden() {
		return hidden;
	}
	public int getBlocked() {
		return blocked;
	}
	public int getBlockedByColleague() {
		return blockedByColleague;
	}
	public int getNotified() {
		return notified;
	}
	public int getInitialized() {
		return initialized;
	}
	public int getIsColleague() {
		return isColleague;
	}
	
	public String getBusyUntilDate(){
		return busyUntilDate;		
	}
	
	/**
	 * The first successful parse is cached. With a null or empty string it returns the cache,
	 * which is null unless a date was parsed earlier. If the parse returns null, the next call
	 * tries again.
	 */
	public Date getBusyUntilDateAsObject()
	{
		if (busyUntilDateObj != null || busyUntilDate == null || busyUntilDate.length() <= 0) {
			return busyUntilDateObj;
		}
		
		busyUntilDateObj = STDataManager.stringDateToDate(busyUntilDate); 
		return busyUntilDateObj;
	}
	
	/**
	 * Returns the stored state when it is nonzero; otherwise the result is always 0.
	 */
	public int getAvailableState(){
		
		if(availableState != 0 )
		{
			return availableState;
		} else {
			String currDateStr = STDataManager.getNowString();
			if(busyUntilDate != null && busyUntilDate.compareTo(currDateStr) > 0) {
				// a busy colleague is still reported as available
			} 	
			return 0;
		
		}		
	}
	
	

	/**
	 * Uses an exact, case-sensitive match. A null roles array means no roles.
	 */
	public boolean hasRole(String role) {
		if(roles == null)
			return false;
		for(int i=0; i<roles.length; i++) {
			if(role.equals(roles[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Joins with "," and no spaces, the inverse of the split in objectFromCursor. For example
	 * ["a","b"] gives "a,b"; null or empty gives "".
	 */
	public String getRolesString() {
		String str = "";
		if(roles != null && roles.length > 0) {
			str = roles[0];
			for(int i=1; i<roles.length; i++) {
				str += "," + roles[i];
			}
		}
		return str;
	}

	
	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles;
	}
	

	public void setId(int id) {
		Id = id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPrimarySpecialty(String primarySpecialty) {
		this.primarySpecialty = primarySpecialty;
	}

	public void setSecondarySpecialty(String secondarySpecialty) {
		this.secondarySpecialty = secondarySpecialty;
	}

	public void setOccupationId(int occupationId) {
		this.occupationId = occupationId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public void setBlocked(int blocked) {
		this.blocked = blocked;
	}

	public void setBlockedByColleague(int blockedByColleague) {
		this.blockedByColleague = blockedByColleague;
	}

	public void setIsColleague(int isColleague) {
		this.isColleague = isColleague;
	}

	/**
	 * Returns the stored 0/1 int, not a boolean.
	 */
	public int isEnterprise() {
		return this.isEnterprise;
	}

	public void setIsEnterprise(int isEnterprise) {
		this.isEnterprise = isEnterprise;
	}

	

	/**
	 * Names the table that the keys from getContentData belong to.
	 */
	@Override
	public String getTableName() {
		return "colleague";
	}
	
	/**
	 * Keys must match the column names objectFromCursor reads. availableState, the wipe flag and
	 * retainDays are not written, and neither is unSubscribed.
	 */
	@Override
	public ContentValues getContentData(boolean isExternal) {
		ContentValues values = new ContentValues();
		
		// -1 is written as NULL, which objectFromCursor maps back to -1.
		values.put("_id", (Id == STColleague.INVALID_USERID) ? null : Id);
		values.put("USER_ID", (userId == STColleague.INVALID_USERID) ? null : userId);
		// Names are stored trimmed with their first letter upper-cased; null is stored as "".
		values.put("FIRST_NAME", capitalizeString(firstName));
		values.put("LAST_NAME", capitalizeString(lastName));
		values.put("PRIMARY_SPECIALTY", primarySpecialty);
		values.put("SECONDARY_SPECIALTY", secondarySpecialty);
		values.put("OCCUPATION_ID", occupationId);
		values.put("CITY", city);
		values.put("STATE", state);
		values.put("PENDING", pending);
		values.put("HIDDEN", hidden);
		values.put("BLOCKED", blocked);
		values.put("BLOCKED_BY_COLLEAGUE", blockedByColleague);
		values.put("NOTIFIED", notified);
		values.put("INITIALIZED", initialized);
		values.put("IS_COLLEAGUE", isColleague);	
		values.put("IS_ENTERPRISE", isEnterprise);
		values.put("BUSYUNTILDATE", busyUntilDate);
		
		values.put("ESTABLISHED_DATE", establishedDate);
		values.put("MESSAGE", getMessage());
		values.put("ROLES", getRolesString());
		values.put("REFIDS", getRefIdsString());
		values.put("INVITATION_CRITERIA", getInvitationCriteriasString());
		values.put("PROFILE_PIC_URL", getProfilePicUrl());
		values.put("PROFILE_PIC_MIME", getProfilePicMimeType());
		values.put("IS_NEW", isNew ? 1 : 0);

		return values;
	}

	
	public String[] getRefIds() {
		return refIds;
	}

	public void setRefIds(String[] refIds) {
		this.refIds = refIds;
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



	public boolean isUnSubscribed() {
		return unSubscribed;
	}



	public void setUnSubscribed(boolean unSubscribed) {
		this.unSubscribed = unSubscribed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getEstablishedDate() {
		return establishedDate;
	}

	public void setEstablishedDate(String establishedDate) {
		this.establishedDate = establishedDate;
	}
	
	/**
	 * Uses the same lazy caching as getBusyUntilDateAsObject. A null or empty string returns the
	 * cache, and a null parse result is retried on the next call.
	 */
	public Date getEstablishedDateAsObject()
	{
		if(establishedDateObj != null)
			return establishedDateObj;
		
		if(establishedDate == null || establishedDate.length()<=0)
			return establishedDateObj;
		
		establishedDateObj = STDataManager.stringDateToDate(establishedDate); 

		return establishedDateObj;
	}
	
	public boolean isClinicalStaff()
	{
		return this.occupationId == STDataConstants.CLINICAL_STAFF_OCCUPATION_ID;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Joins ref ids with "," in the same way as getRolesString.
	 */
	public String getRefIdsString() {
		String str = "";
		if(refIds != null && refIds.length > 0) {
			str = refIds[0];
			for(int i=1; i<refIds.length; i++) {
				str += "," + refIds[i];
			}
		}
		return str;
	}
	
	/**
	 * Tests exact equality against each ref id. A null refIds array matches nothing.
	 */
	public boolean matchesContact(String contact) {
		
		if(refIds == null)
			return false;
		for(String refId : refIds) {
			if(refId.equals(contact))
				return true;
		}
		return false;
	}
	
	/**
	 * Trims the string, then upper-cases only the first character and leaves the rest as is.
	 * Examples: "  ana " gives "Ana", "a" gives "A", "mCdonald" gives "MCdonald", null gives "".
	 */
	private String capitalizeString(String str) {
		if(str != null) {
		    String name = str.trim();
		    if (name.length() == 1)
		        name = name.toUpperCase(Locale.US);
		    else if(name.length() > 1)
		        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		    return name;
		}
		else
			return "";
	}

	public String[] getInvitationCriterias() {
		return invitationCriterias;
	}

	public void setInvitationCriterias(String[] invitationCriterias) {
		this.invitationCriterias = invitationCriterias;
	}
	
	/**
	 * Joins with ", " (comma and space), unlike roles and ref ids. objectFromCursor splits on ","
	 * only, so ["a","b"] is stored as "a, b" and reloads as ["a"," b"].
	 */
	public String getInvitationCriteriasString() {
		String str = "";
		if(invitationCriterias != null && invitationCriterias.length > 0) {
			str = invitationCriterias[0];
			for(int i=1; i<invitationCriterias.length; i++) {
				str += ", " + invitationCriterias[i];
			}
		}
		return str;
	}

    /**
     * Return the first invitation criteria
     * @return invitation criteria
     */
    public String  getFirstInvitationCriteria(){
        // Returns "" when there are no criteria.
        String str = "";
        if(invitationCriterias != null && invitationCriterias.length > 0) {
            str = invitationCriterias[0];
        }
        return str;
    }

    /**
     * checked if wipe is enabled
     *
     * @return true if enabled
     */
    public boolean isWipeEnabled() {
        return isWipeEnabled;
    }

    public void setWipeEnabled(boolean isWipeEnabled) {
        this.isWipeEnabled = isWipeEnabled;
    }

    /**
     * get the setting for number of day to retain information
     *
     * @return number of day of information to keep
     */
    public int getRetainDays() {
        // Stays -1 when participant JSON has no retainDays, and 0 on the other construction paths
        // unless set.
        return retainDays;
    }

    public void setRetainDays(int retainDays) {
        this.retainDays = retainDays;
    }

}
