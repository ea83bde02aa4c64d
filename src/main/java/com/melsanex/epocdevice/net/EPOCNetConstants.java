/*
 * Holds the query parameter names and fixed parameter values shared by network requests. The
 * device manager uses ACTION_PARM, DATATYPE_PARM and DATATYPE_JSON_VALUE, and other constants
 * serve other requests.
 */
package com.melsanex.epocdevice.net;

/**
 * General Epoc network constants here. And epoc specific net constants for Device
 * Manager
 *
 */
public class EPOCNetConstants {
	public static final String PLATFORM_VALUE = "15";
	public final static String PLATFORM_CODE = "platformCode";
	public final static String PLATFORM_CODE_VALUE = "ATEXT_ANDROID";
	public final static String ATHENA_ENV_PARM = "athenaEnv";
	public final static String PLATFORM_PARM = "platform";
	public final static String DATATYPE_PARM = "datatype";
	/**
	 * Value for DATATYPE_PARM; the identity request sends it so the reply arrives as JSON for
	 * processResponse to parse.
	 */
	public static final String DATATYPE_JSON_VALUE = "json";
	public final static String APPID_PARM = "appId";
	public final static String PRACTICEID_PARM = "practiceId";
	public final static String USER_PARM = "user";
	public final static String ACTION_PARM = "action";
	public final static String TOKEN_PARM = "token";
	public final static String APPVERSION_PARM = "appVersion";
	public final static String NOTIF_TYPE = "notificationType";
	public final static String CAMPAIGN_PARM = "campaignId";
	public final static String SOURCE_APP = "notificationSourceApplication";
	/**
	 * GCM_REGISTRATION_ID and DEVICEID_PARM hold the same name, which is also the device ID key in
	 * EPOCPreferenceManager.
	 */
	public final static String GCM_REGISTRATION_ID = "deviceId";
	public static final String DEVICETOKEN_PARM = "deviceToken";
	public final static String DEVICEID_PARM = "deviceId";
	public final static String USERNAME_PARM = "username";
	public final static String PASSWORD_PARM = "password";
	public final static String PASSCODE_PARM = "passcode";
	public final static String PLAIN_PASSWORD_PARM = "plainPassword";
}
