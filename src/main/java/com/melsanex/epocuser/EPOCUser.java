/*
 * Holds the profile of the signed-in user and the file-based record of EULA and disclaimer
 * acceptance. Static helpers build file paths under the userdata directory and save, test or
 * delete the accepted and unaccepted EULA and disclaimer files and the user JSON. Every path
 * helper returns null when EPOCFileManager has no context. Instance fields are filled by
 * setAuthorization, which copies them from the authorization dictionary through
 * updateFromDictionary or wipes them through clearFields. The user ID is stored in the hex form
 * "0x.." and turned back into decimal by userID and decodeUserID.
 */
package com.melsanex.epocuser;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.epocutil.EPOCFileUtils;
import com.melsanex.logger.EPOCLogger;

import java.io.IOException;
import java.util.HashMap;

public class EPOCUser {

	private static final String IS_NEW_EULA_ACCEPTED = "isNewEulaAccepted";

	/**
	 * Holds the current user for this package; it is only assigned through setCurrentUser and is
	 * never created lazily.
	 */
	private static EPOCUser singleton;

	private String isNewEulaAccepted = "0";

	private EPOCUserAuthorization authorization = null;

	private String extUserId;
	private String eulaText;
	private String username;
	private String eulaAccept;
	private String lastDisclaimerAccept;
	private String email;
	private String disclaimerText;
	/**
	 * Starts at "0" but becomes null after clearFields, or after updateFromDictionary when the
	 * dictionary has no version key. Callers therefore see either "0" or null for "no version".
	 */
	private String disclaimerTextVersion = "0";
	private String disclaimerAccept;
    private String token;
	private String eulaTextVersion = "0";
	private String verification;
	private String occupationId;
	private int cnAuthorized;
	/**
	 * Defaults to true, and updateFromDictionary never changes it; only setcnIsVerifiedPhysician
	 * or clearFields (which sets false) do.
	 */
	private boolean cnIsVerifiedPhysician = true;
	private String profileURL;
	/**
	 * Stays null until a dictionary carries a String "isAhUser". clearFields does not reset it, so
	 * it survives a sign-out.
	 */
	private Boolean isAhUser;

	/**
	 * Makes sure the userdata directory exists before any of the files below are written. An
	 * IOException is printed and swallowed, so construction never fails for this reason.
	 */
	public EPOCUser() {
		try {
			EPOCFileUtils.createDirectory(
					EPOCFileManager.epocUserDataDirectory());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static protected EPOCUser getCurrentUser() {
		return singleton;
	}

	static protected void setCurrentUser( EPOCUser user ) {
		singleton = user;
	}

	public static String unacceptedEulaFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/unaccepted_eula.html";
	}

	public static String unacceptedDisclaimerFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/unaccepted_disclaimer.html";
	}

	public static String localAcceptedEulaFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/eula.html";
	}

	public static String localAcceptedDisclaimerFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/disclaimer.html";
	}

	/**
	 * Both accepted files must exist. EPOCUserAuthorization.restore deletes the cached
	 * authorization when this returns false.
	 */
	public static boolean eulaDiscBothAccepted() {
		return acceptedEulaFileExists() && acceptedDisclaimerFileExists();
	}

	public static boolean unacceptedEulaFileExists() {
		String filepath = unacceptedEulaFilePath();
		return EPOCFileUtils.isFileExist(filepath);
	}

	public static boolean unacceptedDisclaimerFileExists() {
		String filepath = unacceptedDisclaimerFilePath();
		return EPOCFileUtils.isFileExist(filepath);
	}

	public static boolean acceptedEulaFileExists() {
		String filepath = localAcceptedEulaFilePath();
		return EPOCFileUtils.isFileExist(filepath);
	}

	public static boolean acceptedDisclaimerFileExists() {
		String filepath = localAcceptedDisclaimerFilePath();
		return EPOCFileUtils.isFileExist(filepath);
	}

	/**
	 * Returns false after logging any IOException, and true otherwise. The four save methods below
	 * follow the same pattern, each writing to its own path.
	 */
	public static boolean saveLocalUserJSON(String json) {
		try {
			EPOCFileUtils.saveStringToFile(userFilePath(), json);
		} catch (IOException e) {
			EPOCLogger.e(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean saveUnacceptedEula(String json) {
		try {
			EPOCFileUtils.saveStringToFile(unacceptedEulaFilePath(), json);
		} catch (IOException e) {
			EPOCLogger.e(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean saveUnacceptedDisclaimer(String json) {
		try {
			EPOCFileUtils.saveStringToFile(unacceptedDisclaimerFilePath(), json);
		} catch (IOException e) {
			EPOCLogger.e(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean saveAcceptedEula(String json) {
		try {
			EPOCFileUtils.saveStringToFile(localAcceptedEulaFilePath(), json);
		} catch (IOException e) {
			EPOCLogger.e(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean saveAcceptedDisclaimer(String json) {
		try {
			EPOCFileUtils.saveStringToFile(localAcceptedDisclaimerFilePath(), json);
		} catch (IOException e) {
			EPOCLogger.e(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The existence check comes first, so deleteFile is only reached when the file is present. A
	 * failed delete is logged and not reported to the caller.
	 */
	public static void removeUnacceptedEulaFile() {
		if (unacceptedEulaFileExists()) {
			try {
				EPOCFileUtils.deleteFile(unacceptedEulaFilePath());
			} catch (IOException e) {
				EPOCLogger.e(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public static void removeUnacceptedDisclaimerFile() {
		if (unacceptedDisclaimerFileExists()) {
			try {
				EPOCFileUtils.deleteFile(unacceptedDisclaimerFilePath());
			} catch (IOException e) {
				EPOCLogger.e(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips the first two characters (the "0x" prefix added by setUserID or updateFromDictionary)
	 * and parses the rest as hex. For example, "0x1f" gives 31 and returns "31". Input shorter
	 * than two characters throws StringIndexOutOfBoundsException. Non-hex digits, or values above
	 * Integer.MAX_VALUE such as "0xffffffff", throw NumberFormatException.
	 */
	public static String decodeUserID( String encodedUserId ) {
		int userId = Integer.parseInt( encodedUserId.substring(2), 16 );
		return Integer.valueOf( userId ).toString();
	}

	private static String userFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/user.json";
	}

	/**
	 * Parses a decimal ID and stores it as lowercase hex with at least two digits. For example,
	 * "5" becomes "0x05" and "31" becomes "0x1f", which userID turns back into "31". Non-numeric
	 * input throws NumberFormatException.
	 */
	public void setUserID(String userID) {
		int userId = Integer.parseInt( userID );
		extUserId = String.format( "0x%02x", userId );
	}

	public String userID() {
		if( extUserId != null ) {
			return decodeUserID(extUserId);
		} else {
			return null;
		}
	}

	/**
	 * Counts as authenticated only when both username and token are non-null and non-empty.
	 */
	public boolean authenticated() {
		if (username != null && username.length() > 0 &&
				token != null && token.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only checks that an authorization object is attached; its contents are not inspected.
	 */
	public boolean authorized() {
		return authorization != null;
	}

	public EPOCUserAuthorization getAuthorization() {
		return authorization;
	}

	public String getextUserId() {
		return extUserId;
	}

	public String geteulaText() {
		return eulaText;
	}

	public String getusername() {
		return username;
	}

	public String geteulaAccept() {
		return eulaAccept;
	}
	
	/**
	 * Accepted means eulaAccept parses as a non-zero integer. "1" and "-1" give true. "0", null,
	 * "" and non-numeric text such as "yes" give false, because the NumberFormatException is
	 * swallowed.
	 */
	public boolean isEulaAccepted() {
		boolean accepted = false;
		if (eulaAccept != null && !eulaAccept.isEmpty()) {
			try {
				int isAccepted = Integer.parseInt(eulaAccept);
				accepted = isAccepted != 0;
			} catch (NumberFormatException e) {}
		}
		return accepted;
	}

	public String getlastDisclaimerAccept() {
		return lastDisclaimerAccept;
	}

	public String getemail() {
		return email;
	}

	public String getdisclaimerText() {
		return disclaimerText;
	}

	public String getdisclaimerTextVersion() {
		return disclaimerTextVersion;
	}

	public String getdisclaimerAccept() {
		return disclaimerAccept;
	}

	public String gettoken() {
		return token;
	}

	public String geteulaTextVersion() {
		return eulaTextVersion;
	}

	public String getverification() {
		return verification;
	}

	public String getoccupationId() {
		return occupationId;
	}

	public int getcnAuthorized() {
		return cnAuthorized;
	}

	public boolean getcnIsVerifiedPhysician() {
		return cnIsVerifiedPhysician;
	}

	public String getprofileURL() {
		return profileURL;
	}

	/**
	 * The authorization is stored first, then its dictionary fills the profile fields. Passing
	 * null detaches it and clears every field that clearFields covers.
	 */
	public void setAuthorization( EPOCUserAuthorization authorization ) {
		this.authorization = authorization;
		if( authorization != null ) {
			HashMap<String,Object> authDict = authorization.getDictionary();
			updateFromDictionary( authDict );
		} else {
			clearFields();
		}
	}

	/**
	 * Without an "extUserId" entry the method returns at once and leaves every other field as it
	 * was. Otherwise each key below is read with a String cast, so a missing key sets its field to
	 * null. A value of another type throws ClassCastException.
	 */
	protected void updateFromDictionary( HashMap<String,Object> dict ) {
		String extUserId = (String) dict.get("extUserId");
		if( extUserId == null ) {
			return;
		}

		// IDs longer than eight characters lose two characters at each end. For example,
		// "ab12345678cd" becomes "12345678". IDs of eight characters or fewer are kept whole. The
		// "0x" prefix is then added so that decodeUserID can strip it again.
		if( extUserId.length() > 8 ) {
			extUserId = extUserId.substring( 2, extUserId.length() - 2 );
		}

		this.extUserId = "0x" + extUserId;

		String eulaText = (String) dict.get("eulaText");
		seteulaText( eulaText );

		String username = (String) dict.get("username");
		setusername( username );

		String eulaAccept = (String) dict.get("eulaAccept");
		seteulaAccept( eulaAccept );

		String disclaimerAccept = (String) dict.get("disclaimerAccept");
		setdisclaimerAccept( disclaimerAccept );

		String email = (String) dict.get("email");
		setemail( email );

		String disclaimerText = (String) dict.get("disclaimerText");
		setdisclaimerText( disclaimerText );

		String disclaimerTextVersion = (String) dict.get("disclaimerTextVersion");
		setdisclaimerTextVersion( disclaimerTextVersion );

		String lastDisclaimerAccept = (String) dict.get("lastDisclaimerAccept");
		setlastDisclaimerAccept( lastDisclaimerAccept );

        String token = (String) dict.get("token");
        settoken( token );

		String eulaTextVersion = (String) dict.get("eulaTextVersion");
		seteulaTextVersion( eulaTextVersion );

		String verification = (String) dict.get("verification");
		setverification( verification );

		String occId = (String) dict.get("occId");
		setoccupationId( occId );

		String profileURL = (String) dict.get("profileURL");
		setprofileURL( profileURL );

		 // Only a String value is used. Boolean.parseBoolean yields true for "true" in any letter
		 // case and false for every other string. A non-String value is ignored, and the previous
		 // isAhUser is kept.
		 if(dict.containsKey("isAhUser")){
	        	if(dict.get("isAhUser") instanceof String)
	        		setAhUser(Boolean.parseBoolean((String)dict.get("isAhUser")));
	     }

	}

	/**
	 * cnAuthorized becomes 0 and cnIsVerifiedPhysician becomes false, unlike its default of true.
	 * Both version fields become null rather than "0", and isAhUser is left unchanged.
	 */
	protected void clearFields() {
		extUserId = null;
		seteulaText( null );
		setusername( null );
		seteulaAccept( null );
		setdisclaimerAccept( null );
		setemail( null );
		setdisclaimerText( null );
		setdisclaimerTextVersion( null );
		setlastDisclaimerAccept( null );
		settoken( null );
		seteulaTextVersion( null );
		setverification( null );
		setoccupationId( null );
		setprofileURL( null );
		setcnAuthorized( 0 );
		setcnIsVerifiedPhysician( false );
	}

	public void setextUserId( String extUserId ) {
		this.extUserId = extUserId;
	}

	public void seteulaText( String eulaText ) {
		this.eulaText = eulaText;
	}

	public void setusername( String username ) {
		this.username = username;
	}

	public void seteulaAccept( String eulaAccept ) {
		this.eulaAccept = eulaAccept;
	}

	public void setlastDisclaimerAccept( String lastDisclaimerAccept ) {
		this.lastDisclaimerAccept = lastDisclaimerAccept;
	}

	public void setemail( String email ) {
		this.email = email;
	}

	public void setdisclaimerText( String disclaimerText ) {
		this.disclaimerText = disclaimerText;
	}

	public void setdisclaimerTextVersion( String disclaimerTextVersion ) {
		this.disclaimerTextVersion = disclaimerTextVersion;
	}

	public void setdisclaimerAccept( String disclaimerAccept ) {
		this.disclaimerAccept = disclaimerAccept;
	}

	public void settoken( String token ) { this.token = token;	}

	public void seteulaTextVersion( String eulaTextVersion ) {
		this.eulaTextVersion = eulaTextVersion;
	}

	public void setverification( String verification ) {
		this.verification = verification;
	}

	public void setoccupationId( String occId ) {
		this.occupationId = occId;
	}

	public void setcnAuthorized( int cnAuthorized ) {
		this.cnAuthorized = cnAuthorized;
	}

	public void setcnIsVerifiedPhysician( boolean cnVerified ) {
		this.cnIsVerifiedPhysician = cnVerified;
	}

	public void setprofileURL( String profileURL ) {
		this.profileURL = profileURL;
	}

	public void setAhUser( boolean ahUser ) {
		this.isAhUser = ahUser;
	}

	public Boolean getAhUser() {
		return isAhUser;
	}
}
