/*
 * Holds the directory module's fixed configuration and a handful of static device checks. The
 * configuration covers database file, table and column names, server field keys, action strings,
 * numeric response, handler and dialog codes, and preference keys, grouped into nested classes by
 * use. The device helpers query connectivity, location providers, telephony and the device id
 * through system services. Most of them get their Context from PDBridge.getInstance(), so that
 * bridge must hold a context before they are called; isIntentAvailable takes its context as an
 * argument instead. The only mutable shared state is the public CN_GO flag read by showCN. Most
 * network checks catch exceptions and report false or "other", but isConnected and
 * isAirplaneModeOn let exceptions reach the caller.
 */
package com.melsanex.directory.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.util.Strings;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * This class is a single place to define all the hard coded config information for CN
 */
public class DirectoryConstants {

    public static final String PLATFORM_ID = "15";

    /**
     * Public and not final, so any code can switch the directory feature on or off at runtime;
     * showCN reads it on every call rather than caching it.
     */
    public static boolean CN_GO = true;

    /**
     * Returns false whenever DirectorySetup has no storage handler, whatever CN_GO holds, so the
     * flag only takes effect once a storage handler exists; otherwise it returns the current CN_GO
     * value.
     */
    public static boolean showCN() {
        if (DirectorySetup.getInstance().getStorageHandler() == null) {
            return false;
        }
        return CN_GO;
    }

    public static final int OCCUPATION_ID_MD = 1;
    public static final int OCCUPATION_ID_DO = 2;
    public static final int OCCUPATION_ID_CLINICAL_STAFF = 83;

    public static final int MIN_DOB_YEARS_OLD = 13;
    public static final long CL_MAX_BACKGROUND_TIME = 10000;

    /**
     * Minor hack to allow for adjustments to sizing/positioning on Amazon Kindle Fire
     */
    public static class AmazonDevice {

        /**
         * Vertical position adjustment for Kindle Fire screens.
         */
        public static final int KINDLE_FIRE_VERTICAL_ADJUSTMENT = 62;

        /**
         * Compares Build.MANUFACTURER with "Amazon" exactly and case-sensitively, so values such
         * as "amazon" or "Amazon Inc." give false; getDeviceId relies on this to choose its id
         * source.
         */
        public static boolean isAmazonDevice() {
            return Build.MANUFACTURER.equals("Amazon");
        }

    }

    public static class NetworkInfo {

        /**
         * These values act as case labels next to TelephonyManager constants in
         * getEpocConnectionType, so each must equal the number getNetworkType() reports for that
         * type, or that type silently falls into the default "other" branch; labels in one switch
         * must also stay distinct, so a value equal to another label there stops compilation.
         */
        public static final int NETWORK_TYPE_HSDPA = 8;

        public static final int NETWORK_TYPE_HSUPA = 9;

        public static final int NETWORK_TYPE_HSPA = 10;

        public static final int NETWORK_TYPE_IDEN = 11;

        /**
         * Passed to ConnectivityManager.getNetworkInfo in isWIFIMaxConnected as the network type
         * to look up.
         */
        public static final int TYPE_WIMAX = 6;

        public static final String EPOC_TOKEN = "YOUR_EPOC_TOKEN";

        /**
         * Reads the setting with a default of 0, so a device without it reports airplane mode off
         * and any non-zero value counts as on; nothing is caught here, so a missing PDBridge
         * context throws to the caller.
         */
        public static boolean isAirplaneModeOn() {
            Context ctx = PDBridge.getInstance().getContext();

            int sdk = Build.VERSION.SDK_INT;
            return Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        /**
         * getNetworkInfo returns null for a network type the device does not support; the
         * NullPointerException that follows, like any other failure such as a missing context, is
         * caught and reported as not connected.
         */
        public static boolean isWIFIConnected() {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) PDBridge.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Unlike isWIFIConnected, this checks for a null NetworkInfo explicitly, so a device
         * without this network type returns false without throwing; any exception is swallowed and
         * also ends in false.
         */
        public static boolean isWIFIMaxConnected() {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) PDBridge.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo wimaxNetWorkInfo = connMgr.getNetworkInfo(TYPE_WIMAX);
                if (wimaxNetWorkInfo != null) {
                    return wimaxNetWorkInfo.isConnected();
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Same pattern as isWIFIConnected for the mobile network: a missing NetworkInfo or any
         * exception yields false rather than reaching the caller.
         */
        public static boolean isMobileDataConnected() {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) PDBridge.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                return connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Returns true at the first listed network that is connected, checking in array order; a
         * null or empty array gives false. Exceptions here, including a missing context, are not
         * caught and reach the caller.
         */
        public static boolean isConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) PDBridge.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            if (networks != null) {
                for (android.net.NetworkInfo n : networks) {
                    if (n.isConnected()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Splits the comma-separated LOCATION_PROVIDERS_ALLOWED setting and returns true only when
         * one entry equals the network provider name exactly. For example "gps,network" gives
         * true, "gps" gives false, and a null or empty setting returns false without splitting.
         */
        public static boolean isWIFIAndMobileNetworkLocationEnabled() {
            String locationProviders = Settings.Secure.getString(PDBridge.getInstance().getContext()
                    .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            if (!TextUtils.isEmpty(locationProviders)) {
                String[] providers = TextUtils.split(locationProviders, ",");

                for (String provider : providers) {
                    if (android.location.LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Finds getMobileDataEnabled on the runtime class of the ConnectivityManager and invokes
         * it reflectively; getDeclaredMethod only finds methods declared on that exact class, not
         * inherited ones. Any failure, such as a missing method, denied access, or a null result
         * failing to unbox, leaves the default false.
         */
        public static boolean isMobileDataEnabled() {
            ConnectivityManager cm = (ConnectivityManager) PDBridge.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean mobileDataEnabled = false;
            try {
                // hidden API, reached through reflection
                Class cmClass = Class.forName(cm.getClass().getName());
                Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                mobileDataEnabled = (Boolean) method.invoke(cm);
            } catch (Exception e) {
            }
            return mobileDataEnabled;
        }

        /**
         * Checks in a fixed order and returns the first match: Wi-Fi gives "wifi", then the WiMAX
         * network gives "4G", then a connected mobile network is labelled from the telephony
         * network type, and with none of these the result is "none". So a device with both Wi-Fi
         * and mobile data connected reports "wifi".
         */
        public static String getEpocConnectionType() {
            if (isWIFIConnected()) {
                return "wifi";
            } else {
                if (isWIFIMaxConnected()) {
                    return "4G";
                }
                if (isMobileDataConnected()) {

                    try {
                        TelephonyManager teleman = (TelephonyManager) PDBridge.getInstance().getContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        // Each listed type maps to a label, and any type not listed here maps to
                        // "other", since mobile data is connected.
                        // NETWORK_TYPE_UNKNOWN maps to "other", not "none".
                        switch (teleman.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case NETWORK_TYPE_IDEN:
                                return "other";

                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                return "edge";

                            // For example, a mobile connection reporting UMTS or one of the HSPA
                            // types returns "3G", while an unlisted type such as LTE falls through
                            // to the default branch.
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case NETWORK_TYPE_HSDPA:
                            case NETWORK_TYPE_HSUPA:
                            case NETWORK_TYPE_HSPA:
                                return "3G";

                            default:
                                return "other";

                        }
                    } catch (Exception e) {
                        // Mobile data is already known to be connected here, so a failure to get
                        // or query the telephony service still reports "other" instead of "none".
                        return "other";
                    }
                }
                return "none";
            }

        }
    }

    public static class Database {

        /**
         * SD_CARD_DB repeats this file name as a literal rather than using DB_NAME, so renaming
         * one does not rename the other.
         */
        public static final String DB_NAME = "melsanex_db.db";
        public static final String DB_NAME_USER = "melsanex_user_db.db";

        public static final String DB_NAME_UL = "melsanex_ul_db.db";
        public static final String DB_FS = "FS";

        public static final String DB_SD = "SD";
        /**
         * Evaluated once, when the Database class is first loaded, so the external storage path
         * stays fixed for the life of the process and every path below is built from that one
         * value.
         */
        public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath();

        /**
         * Ends with a slash so file names can be appended directly, as SD_CARD_DB does;
         * SD_CARD_DB_PATH_TO_DELETE also depends on the last character being that slash, because
         * it strips exactly one character.
         */
        public static final String SD_CARD_DB_PATH = SD_CARD_PATH + "/melsanex/";
        /**
         * The path drops the trailing slash of SD_CARD_DB_PATH and appends "_delete/", which gives
         * a sibling folder rather than a child. For example, a storage path of "/sdcard" gives
         * "/sdcard/melsanex/" and then "/sdcard/melsanex_delete/".
         */
        public static final String SD_CARD_DB_PATH_TO_DELETE = SD_CARD_DB_PATH.substring(0,
                SD_CARD_DB_PATH.length() - 1)
                + "_delete/";

        /**
         * With a storage path of "/sdcard" this becomes "/sdcard/melsanex/melsanex_db.db".
         */
        public static final String SD_CARD_DB = SD_CARD_DB_PATH + "melsanex_db.db";

        public static final String SQLITE = "sqlite";

        //
        // Values related to the 'list_table_xxxxx' tables
        public static final String ENV_DIRECTORY = "directory";
        /**
         * The mapping methods below compare env values with equals, so matching is case-sensitive;
         * ENV_DIRECTORY and ENV_PROFILE are recognised by none of them and map to an empty string.
         */
        public static final String ENV_ID = "id";
        public static final String ENV_TABLES = "tables";
        public static final String ENV_PROFILE_LOOKUP = "profilelookup";
        public static final String ENV_PROFILE = "profile";

        /**
         * The id and profile lookup table names are this prefix, an underscore and the env value,
         * for example "list_table" + "_" + "id" gives "list_table_id"; those names are written as
         * literals below, so changing the prefix alone does not rename them.
         */
        public static final String TABLE_LIST_PREFIX = "list_table";
        
        /** 
         * Mapping for table that stored the lookup entries.
         */
        public static final String TABLE_ID_LIST_NAME = "list_table_id";

        /** 
         * Index for fast lookup of tables entries from Database
         */
        public static final String TABLE_ID_LIST_INDEX = "idx_IdTableRowId";

        /** 
         * Mapping for table that stored details about our tables use
         */
        public static final String TABLE_TABLES_LIST_NAME = "tables_list_table";

        /** 
         * Mapping for table that stored profile data
         */
        public static final String TABLE_PROFILE_LIST_NAME = "list_table_profilelookup";
        
        public static final String TABLE_TRACK_NAME = "track_table";
        
        /**
         * Determine the list table mapping name form the environment type
         */
        public static String getTableListNameFromEnv(final String env) {
            // Uses chained equals calls on env, so a null env throws NullPointerException. "id"
            // gives "list_table_id", "tables" gives "tables_list_table", "profilelookup" gives
            // "list_table_profilelookup", and any other value, including "profile", gives an empty
            // string that callers must handle.
            return env.equals(ENV_ID) ? TABLE_ID_LIST_NAME : env.equals(ENV_TABLES) ? TABLE_TABLES_LIST_NAME
                    : env.equals(ENV_PROFILE_LOOKUP) ? TABLE_PROFILE_LIST_NAME : "";

        }
        
        /**
         * Determine the list table index name from the environment type.
         */
        public static String getTableListIndexNameFromEnv(final String env) {
            // Only the id environment has an index; every other value, including "tables" and
            // "profilelookup", returns an empty string, and a null env throws.
            return env.equals(ENV_ID) ? TABLE_ID_LIST_INDEX : "";
        }
        
        /**
         * Determine the environment type from the list table name.
         */
        public static String getEnvFromTableListName(final String tableListName) {
            // Reverses getTableListNameFromEnv for only two names: the profile lookup table is not
            // mapped back, so "list_table_profilelookup" gives an empty string rather than
            // "profilelookup", and a null argument throws.
            return tableListName.equals(TABLE_ID_LIST_NAME)
                    ? ENV_ID
                    : tableListName.equals(TABLE_TABLES_LIST_NAME) ? ENV_TABLES : "";
        }

        //
        // Values related to the 'store_list_table'
        public static final String TABLE_STORE_LIST_NAME = "store_list_table";

    }

    public class DbStoreListTable {
        public static final String COL_STORE_LIST_ID = "id";
        public static final String COL_STORE_LIST_ENV = "env";
        public static final String COL_STORE_LIST_JSON = "json";
    }

    public static class Net {

        public static final String MESSAGE = "message";
        public static final String ERRCODE = "errcode";
        public static final String DATA_TYPE = "datatype";
        public static final String JSON_DATA_TYPE = "json";
        public static final String TRANSDATA = "transdata";
        public static final String PLATFORM = "platform";
        public static final String PLATFORM_TYPE = "platformtype";
        public static final String NONCE = "nonce";
        public static final String DATA = "data";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String OS = "os";
        public static final String VERSION = "version";
        public static final String DEVICE_ID = "deviceId";
        public static final String RUNTIME = "runtime";
        public static final String CID = "cid";
        public static final String CAMPAIGN_ID = "campaignId";
        /**
         * The constant is named CDR but its value is "crd"; search for the value, not the name,
         * when tracing this key in payloads.
         */
        public static final String CDR = "crd";
        public static final String CID_VALUE = "androidSuggest";
        public static final String ACTION = "action";
        public static final String SUB_ACTION = "subaction";
        public static final String APPLICATION_ID = "appid";
        /**
         * APPLICATION_ID and APP_ID differ only in case ("appid" and "appId"), so wherever keys
         * are compared exactly they are two different keys and cannot be swapped.
         */
        public static final String APP_ID = "appId";
        public static final String AUTHFORTOKEN_ACTION = "ecomauthenticate";
        public static final String AUTH_ACTION = "auth";
        public static final String APP_VERSION = "appVersion";
        public static final String TOKEN = "token";
        public static final String EMAIL = "email";
        public static final String EPVERSION = "epversion";
        public static final String ESAMPLINGVERSION = "esamplingVersion";
        public static final String USER = "user";
        public static final String CONFIG = "getConfig";
        public static final String DISCOVERY_ACTION = "discovery";
        public static final String TILEDISCOVERY_ACTION = "tilediscovery";
        public static final String SESSION_START_ACTION = "sessionstart";
        public static final String SESSION_FINISH_ACTION = "sessionfinish";
        public static final String TRACK_PERIOD_ID = "trackperiodid";
        public static final String REPORTCARD = "reportcard";
        public static final String FEEDBACK_ENDPOINT = "supportEmail.do";
        public static final String TYPE = "type";
        public static final String REPORT_FEEDBACK = "reportFeedback";

        /**
         * Status.OK and ErrCode.SUCCESS are both 0, and Status.AUTH_NONCE_MISMATCH and
         * ErrCode.GENERAL_ERROR are both 1, so a bare integer does not reveal its group; compare
         * it against the group that matches the field it was read from.
         */
        public static class Status {

            public static final int OK = 0;

            public static final int AUTH_NONCE_MISMATCH = 1;

        }

        public static class ErrCode {
            /**
             * Represents an errcode returned from the server indicating success
             */
            public static final int SUCCESS = 0;

            /**
             * Represents an errcode returned from the server indicating a general error.
             */
            public static final int GENERAL_ERROR = 1;

            /**
             * Represents an errcode returned from the server indicating a login error.
             */
            public static final int LOGIN_ERROR = 3;

            /**
             * Represents an errcode returned from the server indicating an authorization error.
             */
            public static final int AUTHORIZATION_ERROR = 5;

        }

    }

    public static class DirectoryPrefKeys {

        /**
         * The string values, not the constant names, are what preferences are stored under, so
         * changing a value loses anything already saved under the old key, while renaming a
         * constant is harmless.
         */
        public static final String DIRECTORY_PREFERENCES = "directory_preferences";
        public static final String HOST_APP_VERSION_NAME = "host_app_version_name";

        public static final String ALREADY_PROMPTED = "already_prompted";
        public static final String DIRECTORY_LAUNCHED_COUNT = "directory_launched_count";
        public static final String HAS_PROFILE = "has_profile";
        public static final String IS_PHYSICIAN = "is_md_do";
        public static final String IS_VERIFIED = "is_verified";
        public static final String IS_OPTED_IN_DIRECTORY = "is_opted_in_directoy";
        public static final String USER_ID = "user_id";
        public static final String IS_PROFILEVIEW_REPORT_ISSUE_SHOWN = "is_profileview_report_issue_shown";
        public static final String IS_SEARCH_RESULTS_BANNER_SHOWN = "is_search_results_banner_shown";
        /**
         * preference stores the npi of the profile that was viewed.
         */
        public static final String UNCLAIMED_PUBLIC_PROFILE_NPI = "unclaimed_public_profile_npi";

        /**
         * show notification when user visits profile view, only when this is true.
         */
        public static final String UNCLAIMED_USER_NOTIFICATION_ALERT = "is_profile_unclaimed";

        /**
         * if profile is not claimed, only show it once in the app session.
         */
        public static final String HAS_UNCLAIMED_PUBLIC_PROFILE = "has_unclaimed_public_profile";

        /**
         * This preference holds the value for whether or not a user has declined location services.
         */
        public static final String USER_DECLINED_LOCATION_SERVICES = "user_declined_location_services";

        /**
         * We use this to save the location coordinates if the user uses the android mock location
         */
        public static final String MOCK_LOCATION_COORDINATES = "mock_location_coordinates";

        public static final String IS_FIRST_LAUNCH = "is_first_launch"; // a one time flag to indicate whether the app
                                                                        // is being launched for the first time.

    }

    /**
     * This class is to contain all the request actions
     */
    public class DirectoryRequestAction {
        /*
         * Action Parameters
         */
        public static final String ACTION_GET_CONFIG_RULE = "getconfigrule";
        public static final String ACTION_LOOKUP_LANGUAGES = "lookuplanguages";
        public static final String ACTION_SPECIALTIES = "lookupspecialties";
        public static final String ACTION_BUSINESS_TYPES = "lookupbusinesstypes";
        public static final String ACTION_LOOKUP_INSURANCES = "lookupinsurances";

        /*
         * Sub Action Parameters
         */
        public static final String SUB_ACTION_HOSAFFILS = "hospitalaffiliations";
        public static final String SUB_ACTION_RESIDENCIES = "residencies";
        public static final String SUB_ACTION_MEDSCHOOL_COUNTRIES = "medschoolcountries";
        public static final String SUB_ACTION_MEDSCHOOL_STATES = "medschoolstates";
        public static final String SUB_ACTION_MEDSCHOOLS_BY_STATE = "medschoolsbystate";
        public static final String SUB_ACTION_MEDSCHOOLS_BY_COUNTRY = "medschoolsbycountry";
        /**
         * The constant name says verify but the value is "createphysician"; search for the value
         * when tracing this sub action.
         */
        public static final String SUB_ACTION_VERIFY_PHYSICIAN = "createphysician";
        public static final String ACTION_SUBSPECIALTIES = "lookupsubspecialties";
        public static final String ACTION_USER_ACCOUNT = "useraccount";
        public static final String ACTION_SEARCH_DIRECTORY = "searchCNDirectory";
        public static final String ACTION_SEARCH_DIRECTORY_SINGLE_FIELD = "searchProvider";
        public static final String ACTION_GET_PROFILE = "getprofile";
        public static final String ACTION_GET_PROFILE_NPI = "getprofilenpi";
        public static final String ACTION_SAVE_PROFILE = "saveprofile";
        public static final String ACTION_GET_LIGHT_WEIGHT_PROFILE = "getlightweightprofile";
        public static final String ACTION_GET_UNCLAIMED_PUBLIC_PROFILE = "getunclaimedpublicprofilebynpi";
        public static final String ACTION_GET_ASSOCIATED_PUBLIC_PROFILE = "getassociatedpublicprofilebynpi";
        public static final String ACTION_GET_PUBLIC_PROFILE = "getpublicprofile";
        public static final String ACTION_CLAIM_PROFILE = "claimprofile";
        public static final String ACTION_GET_FAVORITE_PROFILES = "getfavoritecontacts";
        public static final String ACTION_ADD_FAVORITE_PROFILE = "addfavoritecontact";
        public static final String ACTION_REMOVE_FAVORITE_LIST = "removefavoritecontacts";
        public static final String ACTION_SPECIALTIES_IN_USE = "getSpecialtiesInUse";
        public static final String ACTION_SEND_PHYSICIAN_EMAIL = "sendemail";
    }

    /**
     * this class is to contain all the request settings
     */
    public class DirectoryRequestSettings {
        public static final int TIMEOUT = 10000;
        public static final String SCHEME = "https";
        public static final String END_POINT = "userprofile";
        public static final String SEARCH_END_POINT = "directory";
        public static final String PROFILE_SEARCH_END_POINT = "search";
        public static final String BROKER_END_POINT = "broker";
        public static final String MAIL_END_POINT = "csutility";
    }

    public class DataSourceId {
        /**
         * The values are distinct powers of two, so combining any of them with a bitwise OR keeps
         * each one recoverable from the result.
         */
        public static final int REGISTERED_PROFILE = 1;
        public static final int SKA_PROFILE = 2;
        public static final int NPPES_PROFILE = 4;
    }

    /**
     * This class is to contain all the response types
     */
    public class DirectoryResponseType {
        /**
         * Numbered 1 to 26 with no gaps or repeats, so each response type can be told apart in a
         * single switch; the next unused number is 27.
         */
        public static final int RESPONSE_VERIFY_PHYSICIAN = 1;
        public static final int RESPONSE_GET_MEDSCHOOL_COUNTRIES = 2;
        public static final int RESPONSE_GET_MEDSCHOOL_STATES = 3;
        public static final int RESPONSE_GET_MEDSCHOOLS_BY_COUNTRY = 4;
        public static final int RESPONSE_GET_MEDSCHOOLS_BY_STATE = 5;
        public static final int RESPONSE_GET_HOSAFFILS = 6;
        public static final int RESPONSE_GET_RESIDENCIES = 7;
        public static final int RESPONSE_GET_PROFILE = 8;
        public static final int RESPONSE_GET_LIGHT_WEIGHT_PROFILE = 9;
        public static final int RESPONSE_GET_PROFILE_NPI = 10;
        public static final int RESPONSE_GET_UNCLAIMED_PUBLIC_PROFILE = 11;
        public static final int RESPONSE_SAVE_PROFILE = 12;
        public static final int RESPONSE_GET_SPECIALTIES = 13;
        public static final int RESPONSE_GET_SECONDARY_SPECIALTIES = 14;
        public static final int RESPONSE_GET_LANGUAGES = 15;
        public static final int RESPONSE_GET_BUISENESS_TYPES = 16;
        public static final int RESPONSE_GET_INSURANCE_TYPES = 17;
        public static final int RESPONSE_GET_SEARCH_DIRECTORY = 18;
        public static final int RESPONSE_GET_BUSINESS_RULES = 19;
        public static final int RESPONSE_GET_FAVORITE_RESULT = 20;
        public static final int RESPONSE_GET_EMAIL_RESULT = 21;
        public static final int RESPONSE_GET_SPECIALTIES_IN_USE_RESULT = 22;
        public static final int RESPONSE_GET_SEARCH_DIRECTORY_SINGLE_FIELD = 23;
        public static final int RESPONSE_REPORT_SELECTED = 24;
        public static final int RESPONSE_GET_ASSOCIATED_PUBLIC_PROFILE = 25;
        public static final int RESPONSE_CLAIM_PROFILE = 26;

    }

    public class DirectoryDatabase {

        /**
         * Database Tables
         */
        public static final String TABLE_STATE = "STATE";
        /**
         * TABLE_STATE and TABLE_STATES both name the same "STATE" table, and TableState and
         * TableStates below describe columns of that one table, so either constant reaches the
         * same data.
         */
        public static final String TABLE_STATES = "STATE";
        public static final String TABLE_BUSINESS_TYPE = "BUSINESS_TYPE";
        public static final String TABLE_LANGUAGE = "LANGUAGE";
        public static final String TABLE_SPECIALTY = "SPECIALTY";
        public static final String TABLE_RESIDENCIES = "RESIDENCY";
        /**
         * The table behind TABLE_LOCATIONS is named CITY_STATE; its columns are listed in
         * TableLocations.
         */
        public static final String TABLE_LOCATIONS = "CITY_STATE";
        public static final String TABLE_MEDSCHOOL = "MED_SCHOOL";
        public static final String TABLE_MEDSCHOOL_COUNTRY = "MED_SCHOOL_COUNTRY";
        public static final String TABLE_MEDSCHOOL_STATE = "MED_SCHOOL_STATE";
        public static final String TABLE_HOSPITAL_AFFILIATION = "HOSPITAL_AFFILIATION";
        public static final String TABLE_RECENT_SEARCH = "recent_search";
        public static final String TABLE_INSURANCE = "INSURANCE";
        public static final String TABLE_PROFESSIONAL_ORGANIZATION = "PROFESSIONAL_ASSOCIATION";
        public static final String TABLE_ZIP = "ZIP_CODE";


    }

    /**
     * Table: PROFESSIONAL_ASSOCIATION
     */
    public class TableProfOrganizations {
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
        public static final String COL_ORGID = "PROFESSIONAL_ASSOCIATION_ID";
        public static final String COL_ORGNAME = "NAME";
    }

    /**
     * Table: recent_search
     */
    public class TableRecentSearch {
        public static final String COL_ID = "id";
        public static final String COL_STATE = "state";
        public static final String COL_SPECIALTY = "specialty";
        public static final String COL_SPECIALTY_ID = "specialtyId";
        public static final String COL_FIRST_NAME = "firstNamePrefix";
        public static final String COL_LAST_NAME = "lastNamePrefix";
        public static final String COL_LOCATION_TYPE = "locationType";
        public static final String COL_CITY = "city";
        public static final String COL_ZIP = "zip";

        /**
         * Builds "create table IF NOT EXISTS recent_search (id integer primary key,
         * firstNamePrefix text, lastNamePrefix text, specialty text, specialtyId integer,
         * locationType integer, city text, state text, zip text)". IF NOT EXISTS makes a second
         * run a no-op, so editing the column list here does not change a table that already
         * exists. In SQLite an integer primary key column is an alias for the rowid.
         */
        public static final String CREATE_RECENT_SEARCH_TABLE = "create table IF NOT EXISTS " + DirectoryDatabase.TABLE_RECENT_SEARCH
                + " (" + COL_ID + " integer primary key, " + COL_FIRST_NAME + " text, " + COL_LAST_NAME + " text, "
                + COL_SPECIALTY + " text, " + COL_SPECIALTY_ID + " integer, " + COL_LOCATION_TYPE + " integer, "
                + COL_CITY + " text, " + COL_STATE + " text, " + COL_ZIP + " text)";
    }

    /**
     * Table: SPECIALTY
     */
    public class TableSpecialty {
        public static final String COL_SID = "SPECIALTY_ID";
        public static final String COL_NAME = "SPECIALTY_NAME";

    }

    /**
     * TABLE: MED_SCHOOL
     */
    public class TableMedschool {
        public static final String COL_SID = "MED_SCHOOL_ID";
        public static final String COL_LID = "LOCATION_ID";
        public static final String COL_NAME = "DISPLAY_NAME";
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
    }

    /**
     * TABLE: MED_SCHOOL_STATE
     */
    public class TableMedschoolState {
        public static final String COL_SID = "MED_SCHOOL_STATE_ID";
        public static final String COL_NAME = "STATE_NAME";
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";

    }

    /**
     * Table: MED_SCHOOL_COUNTRY
     */
    public class TableMedschoolCountry {
        public static final String COL_CID = "MED_SCHOOL_COUNTRY_ID";
        public static final String COL_NAME = "COUNTRY_NAME";
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";

    }

    public class TableHospAffil {
        public static final String COL_HID = "HOSPITAL_AFFILIATION_ID";
        public static final String COL_NAME = "HOSPITAL_NAME";
        public static final String COL_STATE = "STATE";
    }

    public class TableLocations {
        public static final String COL_STATE = "STATE";
        public static final String COL_CITY = "CITY";
    }

    public class TableBusinessType {
        public static final String COL_BUSINESS_TYPE = "BUSINESS_TYPE";
        public static final String COL_BUSINESS_TYPE_ID = "BUSINESS_TYPE_ID";
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
        /**
         * SQLite matches column names case-insensitively, so this mixed-case value still refers to
         * a column named OCCUPATION_ID.
         */
        public static final String COL_OCCUPATION_ID = "OCCUPATIOn_ID";
    }

    /**
     * TABLE: ZIP_CODE
     */
    public class TableZip {
        public static final String COL_ZIP = "ZIP_CODE";
    }

    /**
     * TABLE: RESIDENCY
     */
    public class TableResidency {
        public static final String COL_RID = "RESIDENCY_ID";
        public static final String COL_NAME = "RESIDENCY_NAME";
        public static final String COL_STATE = "STATE";
    }
    
    /**
     * TABLE: STATE
     */
    public class TableStates {
        /**
         * "rowid" is SQLite's built-in row identifier, present on any table not created WITHOUT
         * ROWID, so it can be selected from STATE alongside the declared columns.
         */
        public static final String COL_ID = "rowid";
        public static final String COL_STATE_ID = "STATE_ID";
        public static final String COL_STATE_NAME = "STATE_NAME";
        public static final String COL_STATE_ABBREV = "STATE_ABBREV";
    }

    public class TableLanguage {
        public static final String COL_LID = "LANGUAGE_ID";
        public static final String COL_NAME = "DISPLAY_NAME";

    }

    /**
     * TABLE: STATE
     */
    public class TableState {
        /**
         * Same STATE_ID, STATE_NAME and STATE_ABBREV column names as TableStates, plus
         * DISPLAY_ORDER; both classes refer to the one STATE table.
         */
        public static final String COL_SID = "STATE_ID";
        public static final String COL_NAME = "STATE_NAME";
        public static final String COL_ABBR = "STATE_ABBREV";
        public static final String COL_DISP_ORDER = "DISPLAY_ORDER";
    }

    /**
     * TABLE: INSURANCE
     */
    public class TableInsurance {
        public static final String COL_LID = "INSURANCE_ID";
        public static final String COL_NAME = "DISPLAY_NAME";
        public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
    }

    public class COLLECTION_SIZE_LIMIT {
        public static final int LANGUAGES = 10;
        public static final int INSURANCES = 40;
        public static final int NETWORKS = 10;
    }

    public class DirectoryHandlerType {
        /**
         * Every handler code here is distinct: 21 to 43 with HANDLER_GET_PROFILE declared out of
         * order at 22, then 2001 and 2002 for response errors. A new code must avoid all of them
         * and DirectoryDialogs.DIALOG_ERRORS at 1001; 44 is the next free value in the low range.
         */
        public static final int HANDLER_VERIFY_PHYSICIAN = 21;
        public static final int HANDLER_GET_MEDSCHOOL_COUNTRIES = 23;
        public static final int HANDLER_GET_MEDSCHOOL_STATES = 24;
        public static final int HANDLER_GET_MEDSCHOOLS_BY_COUNTRY = 25;
        public static final int HANDLER_GET_MEDSCHOOLS_BY_STATE = 26;
        public static final int HANDLER_GET_HOSAFFILS = 27;
        public static final int HANDLER_GET_RESIDENCIES = 28;
        public static final int HANDLER_GET_PROFILE = 22;
        public static final int HANDLER_GET_LIGHT_WEIGHT_PROFILE = 29;
        public static final int HANDLER_GET_PROFILE_NPI = 30;
        public static final int HANDLER_SAVE_PROFILE = 31;
        public static final int HANDLER_GET_SECONDARY_SPECIALTIES = 32;
        public static final int HANDLER_GET_INSURANCE_RESULTS = 33;
        public static final int HANDLER_GET_BUSINESS_TYPES = 34;
        public static final int HANDLER_LOCATION_UPDATE = 35;
        public static final int HANDLER_SEARCH_RESULTS_UPDATE = 36;
        public static final int HANDLER_SEARCH_ADAPTER_UPDATE = 37;
        public static final int HANDLER_SEARCH_QUERY_UPDATE = 38;
        public static final int HANDLER_SET_FAVORITE_STATE = 39;
        public static final int HANDLER_SEND_EMAIL_STATE = 40;
        public static final int HANDLER_ERROR = 41;
        public static final int HANDLER_DATA_PAYLOAD_ERROR = 42;
        public static final int HANDLER_THEFT_ERROR = 43;
        public static final int HANDLER_RESPONSE_ERROR = 2001;
        public static final int HANDLER_AUTH_RESPONSE_ERROR = 2002;
    }

    public class DirectoryDialogs {
        public static final int DIALOG_ERRORS = 1001;
    }

    public class ResponseId {
        /**
         * Numbered 0 to 13, each value used once, so a response id identifies exactly one request
         * kind.
         */
        public static final int GENERIC = 0;
        public static final int DISCOVERY_ID = 1;
        public static final int DIRTYLIST_ITEM_ID = 2;
        public static final int DISCOVERY_ZIP = 3;
        public static final int AUTH = 4;
        public static final int INIT = 5;
        public static final int FEEDBACK = 6;
        public static final int SESSION_START = 7;
        public static final int SESSION_FINISH = 8;
        public static final int VERIFY_ACCOUNT = 9;
        public static final int SUBSCRIBE_TRIAL = 10;
        public static final int GET_DEVICE_ID = 11;
        public static final int AUTHTOKEN = 12;
        public static final int GEOCODING = 13;

    }

    public static class ActivitiesHandlerMessages {
        // Show dialogs
        public static final int WHAT_SHOW_DIALOG = 1;

        public static final int WHAT_SHOW_LOADING_DIALOG = 4;
    }

    public static class Dialogs {
        public static final int PDF_CONTENT_NOT_SUPPORTED = 14;
    }

    /**
     * This method is used to get device-id of device.
     * 
     * @return the device id
     */
    public static String getDeviceId() {
        Context c = PDBridge.getInstance().getContext();
        String androidId = null;
        // Use Settings.Secure.ANDROID_ID on Amazon devices (Kindle Fire), a random UUID in all other cases.
        if (DirectoryConstants.AmazonDevice.isAmazonDevice()) {
            androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            // Each call on a non-Amazon device makes a fresh random UUID, so two calls return
            // different ids; a caller that needs one id across calls or launches must store the
            // first result.
            androidId = UUID.randomUUID().toString();
        }

        // A UUID string is never empty, so this fallback only runs on Amazon devices when
        // ANDROID_ID came back null or empty; it reads that same setting again, so if it is still
        // missing the method returns null.
        if (Strings.isNullOrEmpty(androidId)) {

            // fall back to the android id
            androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, not whether a Wi-Fi network is connected,
     * which isWIFIConnected checks; a missing context or service gives false.
     */
    public static boolean getWifiEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) PDBridge.getInstance().getContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // Builds an Intent with only an action, no data or category, and asks for activities that
        // can start from it under MATCH_DEFAULT_ONLY; filters that require a data URI do not
        // match. The result is true when at least one activity matches, and a null context throws.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0 ? true : false;
    }

    /**
     * Checks whether the device is a phone.
     */
    public static boolean checkDeviceIsAPhone() {
        // The service is fetched outside the try block, so a failure to get the context here is
        // not caught and reaches the caller.
        TelephonyManager teleman = (TelephonyManager) PDBridge.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return (teleman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) && teleman.getLine1Number() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
