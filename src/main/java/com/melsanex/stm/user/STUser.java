/*
 * Holds the signed-in user's profile, verification flags, PIN preference, enterprise membership
 * and crypto material on top of EPOCUser. Data comes in through updateFromDictionary, which reads
 * each value from a dictionary under one of the key constants below. Most setters write the value
 * into the authorization's dictionary, call save() and only then update the in-memory field,
 * returning false when there is no authorization or dictionary. Static getCurrentUser and
 * setCurrentUser wrap the base-class current user, loading a new STUser from the stored
 * authorization when none is set. clearFields resets a subset of fields to their defaults.
 */
package com.melsanex.stm.user;

import android.graphics.Bitmap;

import com.melsanex.directory.util.Strings;
import com.melsanex.epocuser.EPOCUser;
import com.melsanex.epocuser.EPOCUserAuthorization;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STUserPermissions;
import com.melsanex.stm.epoccrash.HockeyAppCrashManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each persisted field is read in updateFromDictionary and written by its setter under the same
 * key constant, so renaming a key on one side only would lose the saved value on the next load.
 */
public class STUser extends EPOCUser
{
    private static final String FNAME = "fname";
    private static final String LNAME = "lname";
    private static final String IS_MDDO = "isMdDo";
    private static final String IS_NPI_HOLDER = "isNpiHolder";
    private static final String IS_EMAIL_VERIFIED= "emailVerified";
    private static final String PASSWORD_EXP_DAYS = "aNetPwdExpirationDays";
    private static final String IS_PASSWORD_EXPIRED = "aNetPwdExpired";
    private static final String IDENTITY_VERIFIED_STATE = "identityVerifiedState";
    private static final String IS_PHYSICIAN_VERIFIED = "isPhysicianVerified";
    private static final String IS_USING_STM_PIN = "isUsingSTMPin";
    private static final String IS_ENTERPRISE = "isEnterprise";
    private static final String IS_COMMUNITY_ENTERPRISE = "isCommunityEnterprise";
    /**
     * IV, ENCR_KEY and SALT are keys for byte arrays stored as hex text by setIV, setKey and
     * setSalt and decoded again in updateFromDictionary.
     */
    private static final String IV = "initialization";
    private static final String ENCR_KEY = "auxillary";
    private static final String PINHASH = "pinhash";
    private static final String SALT = "positive";
    private static final String PERMISSIONS = "permissions";
    private static final String ENTERPRISE_INFO = "enterpriseInfo";
    private static final String IS_PIN_OPTIONAL_FOR_ENTERPRISE =
            "isPinOptionalForEnterprise";
    private static final String IS_INITIALIZED = "initialized";
    /**
     * Stored under IS_USING_STM_PIN to mean no PIN preference; updateFromDictionary maps it, like
     * a missing value, to PIN_PREF_UNSET, and setPinPref writes it for that preference.
     */
    private static final String INVALID_PIN = "N/A";
    private static final String USER_TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String NPI = "npi";
    private static final String NPI_FNAME = "npiFName";
    private static final String NPI_LNAME = "npiLName";
    private static final String ROLLOUT_TOGGLES = "rollOutToggles";
    private static final String CONTEXT_ID_LIST = "contextIdList";
    private static final String IS_NEW_EULA_ACCEPTED = "isNewEulaAccepted";
    private static final String NEW_PIN_AUTHENTICATION_SCREEN =
            "newPinAuthenticationScreen";
    private static final String IS_AH_USER = "isAhUser";
    private static final String IS_APP_UPGRADE = "atextAppUpgrade";
    private static final String IS_MYACCOUNT_REACTNATIVE = "atextMyAccountReactNative";
    private static final String IS_GROUP_REACTNATIVE = "atextGroupReactNative";

    private static final String IS_USER_STACK_RESTRICTED = "isUserEnterpriseStackRestricted";

    /**
     * Set the PIN pref to unset
     */
    public static final int PIN_PREF_UNSET = 1;
    /**
     * Set the PIN pref to device (use the pin associated to the virtual device)
     */
    public static final int PIN_PREF_DEVICE = 2;
    /**
     * Set the PIN pref to STM (use the pin associated the app only)
     */
    public static final int PIN_PREF_STM = 3;

    /**
     * Current user pin preference
     */
    private int stmPinPref;

    private HashMap<String, String> rollOutToggleOn;

    /**
     * Keeps the profile image bitmap
     */
    private Bitmap mProfileImageBitmap;

    /**
     * @param firstName The first name of the user
     */
    private String firstName;

    /**
     * @param lastName The last name of the user
     */
    private String lastName;

    /**
     * The identity verification state. 2 == verified
     */
    private int identityVerifiedState;

    /**
     * The physician verification value.
     */
    private boolean isPhysicianVerified;

    /**
     * @param aNetPwdExpirationDays The expiration time for the
     * password in days
     */
    private int aNetPwdExpirationDays;

    /**
     * @param aNetPwdExpired Whether the password has expired
     */
    private boolean aNetPwdExpired;

    /**
     * @param isEnterprise True if a user is part of an enterprise
     */

    private boolean isEnterprise;

    /**
     * is user community enterprise
     * @param isCommunityEnterprise True if a user is part of a community enterprise
     */
    private boolean isCommunityEnterprise;

    /**
     * Combined with identity and physician verification in isFullyVerified.
     */
    private boolean isMdDo;

    private boolean isNpiHolder;
    /**
     * Defaults to true when the dictionary has no such key, unlike the other boolean flags, which
     * default to false.
     */
    private boolean isEmailVerified;
    private boolean isInitialized;

    /**
     * @param permissions User permission object
     */
    private STUserPermissions permissions;

    /**
     * @param loginMode The mode chosen by a user for login
     */
    private String loginMode;

    /**
     * @param atextAppUpgrade The boolean value for AtextViewQuery
     */
    private boolean atextAppUpgrade;
    /**
     * @param atextGroupReactNative The boolean value for GroupReactNativeQuery
     */
    private boolean atextGroupReactNative;
    /**
     * @param atextMyAccountReactNative The boolean value for MyAccountReactNativeQuery
     */
    private boolean atextMyAccountReactNative;

    /**
     * @param atextNewPinAuthenticationScreen The boolean value for new pin authentication screen
     */
    private boolean atextNewPinAuthenticationScreen;


    /**
     * @param isUserEnterpriseStackRestricted True if the user's enterprise stack is restricted
     */
    private boolean isUserEnterpriseStackRestricted;


    /**
     * Information about all available enterprise(s)
     * @param enterpriseInfo List of enterprises (id, name pairs)
     */
    private HashMap<Integer, String> enterpriseInfo;

    /**
     * NPI, First name and Last name
     * @param npi, npiFirstName and npiLastName.
     */
    private String npi, npiFirstName, npiLastName;
    
    /**
     * Kept in memory only: no setter writes it to the authorization dictionary, and clearFields
     * does not reset it.
     */
    private String proxyGatewayURL;

    /**
     * @param pinDisableAllowedByEnterprise True if enterprise allows user to disable PIN
     */
    boolean pinDisableAllowedByEnterprise = true;

    /**
     * Raw list of Integer ids parsed from the JSON array text saved under CONTEXT_ID_LIST; stays
     * null until setContextIdList parses an array successfully.
     */
    private ArrayList contextIdList;
    
    /**
     * Raw value saved under IS_USING_STM_PIN; whether it is null, INVALID_PIN, empty or anything
     * else decides stmPinPref.
     */
    private String pin;

    /**
     * Persisted under PINHASH by setPinhash; clearPinHash nulls only this in-memory copy.
     */
    String pinhash;
    /**
     * The key, salt and iv bytes stay null, or keep their previous value, when the stored hex text
     * is missing or fails to decode in updateFromDictionary.
     */
    byte[] key = null;
    byte[] salt = null;
    byte[] iv = null;

    /**
     * Kept in memory only, like proxyGatewayURL and loginMode.
     */
    private int occupationId;

    /**
     * Synchronized, so two threads can't both find no current user and each build a separate
     * STUser at the same time. Returns null when nothing is stored, or when the base class holds a
     * user of another EPOCUser subtype.
     */
    public static synchronized STUser getCurrentUser()
    {
        EPOCUser eUser = EPOCUser.getCurrentUser();

        if (eUser == null)
        {
            // On success this also registers the new user as current, so later calls return it
            // without loading again.
            eUser = initSingeltonUserFromLoad();
        }

        // instanceof is false for null, so a failed load also ends in the log line and a null
        // result.
        if (eUser instanceof STUser)
        {
            return (STUser) eUser;
        }
        else
        {
            EPOCLogger.d("Trouble should be an STUser");
            return null;
        }
    }
    
    /**
     * Reports the user id to the crash-reporting listener before registering the user. "-1" is
     * sent for a null user or a null or blank id, so the listener never receives an empty id.
     */
    public static void setCurrentUser(STUser user) {
    	 if (user == null) {
    		 HockeyAppCrashManagerListener.getInstance().setUserID("-1");
          } else {
             String uid = user.userID();
    	     HockeyAppCrashManagerListener.getInstance().setUserID(Strings.isNullOrBlank(uid) ? "-1" : uid);
          }

    	 EPOCUser.setCurrentUser((EPOCUser) user);

    }

    /**
     * Builds a user from the stored authorization, makes it the current user and returns it.
     * Returns null when nothing is stored, and resets the crash listener id to "-1" in that case.
     */
    public static STUser initSingeltonUserFromLoad()
    {
        STUserAuthorization userAuth = STUserAuthorization
                .loadUserAuthorization();
        if (userAuth != null)
        {
            final STUser user = new STUser();
            user.setAuthorization(userAuth);
            setCurrentUser(user);
            // Runs after setCurrentUser, so by the time the refresh happens the new user is
            // already the current one.
            STAppControl.getInstance().refreshCLUserId();
            return user;
        }
        else
        {
            EPOCLogger.d("userAuth is null");
            HockeyAppCrashManagerListener.getInstance().setUserID("-1");
            return null;
        }
    }

    public boolean isAthenaNetPasswordExpired()
    {
        return aNetPwdExpired;
    }

    public int daysUntilAthenaNetExpiration()
    {
        return aNetPwdExpirationDays;
    }

    /**
     * @param dictionary Dictionary of objects (key, value pairs) held in this
     * STUser
     */
    @Override
    protected void updateFromDictionary(
            HashMap<String, Object> dictionary)
    {
        // The base class reads its own entries first. A null dictionary leaves every field of this
        // class unchanged.
        super.updateFromDictionary(dictionary);

        if (dictionary != null)
        {
            firstName = (String) dictionary.get(FNAME);
            lastName = (String) dictionary.get(LNAME);

            // Boolean flags follow one pattern: a missing key gives false, and a present value is
            // cast to Boolean, so a value of any other type throws ClassCastException.
            isMdDo = (dictionary.get(IS_MDDO) != null) && (Boolean) dictionary.get(IS_MDDO);
            isNpiHolder = (dictionary.get(IS_NPI_HOLDER) != null) && (Boolean) dictionary.get(IS_NPI_HOLDER);
            isEmailVerified = (dictionary.get(IS_EMAIL_VERIFIED)!= null)? (Boolean) dictionary.get(IS_EMAIL_VERIFIED):true;
            // A missing state defaults to 1, which isIdentityVerified treats as not verified,
            // since only 2 counts as verified.
            identityVerifiedState = (dictionary.get(IDENTITY_VERIFIED_STATE) != null) ? (Integer) dictionary.get(IDENTITY_VERIFIED_STATE) : 1;
            isPhysicianVerified = (dictionary.get(IS_PHYSICIAN_VERIFIED) != null) && (Boolean) dictionary.get(IS_PHYSICIAN_VERIFIED);

            // The day count is stored as text. For example "7" becomes 7, while "seven" is only
            // logged and leaves the previous value, which starts at 0.
            if (dictionary.get(PASSWORD_EXP_DAYS) != null)
            {
                try
                {
                    aNetPwdExpirationDays = Integer.valueOf((String) dictionary
                            .get(PASSWORD_EXP_DAYS));
                }
                catch (NumberFormatException nfe)
                {
                    EPOCLogger.e("Error in " + PASSWORD_EXP_DAYS + //$NON-NLS-1$
                            " number format. The value is \""//$NON-NLS-1$
                            + dictionary.get(PASSWORD_EXP_DAYS) + "\"");//$NON-NLS-1$
                }
            }

            // Only the text "1", in any case, counts as expired, and a missing key gives false; so
            // "1" gives true and "0" or "true" give false.
            aNetPwdExpired = (dictionary.get(IS_PASSWORD_EXPIRED) != null) ?
                    isPasswordExpire((String) dictionary.get(IS_PASSWORD_EXPIRED)) : false;

            // The PIN text is stored as a String under the IS_USING_STM_PIN key and decoded into
            // stmPinPref just below.
            pin = (String) dictionary.get(IS_USING_STM_PIN);

            // null or "N/A" indicates user is not configured to authenticate with STM
            // pin. Empty string "" indicates they are using the pin associated with
            // the app only and anything else indicates
            // they want to use the PIN associated with the virtual device
            if (pin == null || pin.equals(INVALID_PIN))
            {
                stmPinPref = PIN_PREF_UNSET;
            }
            else if (!pin.isEmpty())
            {
                stmPinPref = PIN_PREF_DEVICE;
            }
            else
            {
                stmPinPref = PIN_PREF_STM;
            }

            isEnterprise = (dictionary.get(IS_ENTERPRISE) != null) && (Boolean) dictionary.get(IS_ENTERPRISE);
            isCommunityEnterprise = (dictionary.get(IS_COMMUNITY_ENTERPRISE) != null) && (Boolean) dictionary.get(IS_COMMUNITY_ENTERPRISE);
            pinhash = (String) dictionary.get(PINHASH);
            // The entry must be a JSONArray object rather than JSON text, matching what
            // setEnterpriseInfo stores; a missing entry gives an empty map, not null.
            enterpriseInfo = enterpriseInfoFromJSON((JSONArray)dictionary.get(ENTERPRISE_INFO));
            // A missing key gives false here, while clearFields and the field initializer both
            // default to true.
            pinDisableAllowedByEnterprise =
                    (dictionary.get(IS_PIN_OPTIONAL_FOR_ENTERPRISE) != null) &&
                    (Boolean)dictionary.get(IS_PIN_OPTIONAL_FOR_ENTERPRISE);

            // A missing entry makes toCharArray throw on null, and text that is not valid hex,
            // such as text of odd length, makes decodeHex throw. Both are caught and logged, and
            // key keeps its previous value.
            try
            {
                String hexkey = (String) dictionary.get(ENCR_KEY);
                EPOCLogger.d("crypto", "STUser.fromDictionary");
                key = Hex.decodeHex(hexkey.toCharArray());
            }
            catch (Exception e)
            {
                EPOCLogger.e("crypto", "Null STUser data");
            }

            // Same handling as the key: missing or malformed hex is logged and salt keeps its
            // previous value.
            try
            {
                salt = Hex.decodeHex(((String) dictionary.get(SALT))
                        .toCharArray());
            }
            catch (Exception e)
            {
                EPOCLogger.e("crypto", "Null STUser data");
            }

            // Same handling as the key and the salt, this time for the iv bytes.
            try
            {
                iv = Hex.decodeHex(((String) dictionary.get(IV)).toCharArray());
            }
            catch (Exception e)
            {
                EPOCLogger.e("crypto", "Null STUser data");
            }

            // Built even when the entry is missing, so permissions is non-null after any load from
            // a non-null dictionary.
            permissions = new STUserPermissions((String)dictionary.get(PERMISSIONS));
            // For non-empty text this also writes the same text back into the authorization
            // dictionary and saves it, so loading triggers a save.
            setContextIdList((String)dictionary.get(CONTEXT_ID_LIST));
            atextAppUpgrade = (dictionary.get(IS_APP_UPGRADE) != null) &&
            		(Boolean)dictionary.get(IS_APP_UPGRADE);
            atextNewPinAuthenticationScreen =
                    (dictionary.get(NEW_PIN_AUTHENTICATION_SCREEN) != null) &&
                            (Boolean) dictionary.get(NEW_PIN_AUTHENTICATION_SCREEN);
            atextMyAccountReactNative =
                    (dictionary.get(IS_MYACCOUNT_REACTNATIVE) != null) &&
                            (Boolean) dictionary.get(IS_MYACCOUNT_REACTNATIVE);
            atextGroupReactNative =
                    (dictionary.get(IS_GROUP_REACTNATIVE) != null) &&
                            (Boolean)dictionary.get(IS_GROUP_REACTNATIVE);
            npi = (String)dictionary.get(NPI);
            npiFirstName = (String)dictionary.get(NPI_FNAME);
            npiLastName = (String)dictionary.get(NPI_LNAME);
            isInitialized = (dictionary.get(IS_INITIALIZED) != null) && (Boolean) dictionary.get(IS_INITIALIZED);

            isUserEnterpriseStackRestricted = (dictionary.get(IS_USER_STACK_RESTRICTED) != null) &&
                         ((Boolean) dictionary.get(IS_USER_STACK_RESTRICTED));
        }

    }

    @Override
    protected void clearFields()
    {
        // Resets only the fields listed here. Enterprise flags and info, NPI data, context ids,
        // email verification and the feature flags keep their values.
        firstName = null;
        lastName = null;

        isMdDo = false;
        isNpiHolder = false;

        // Back to 1, the same value used for a missing key, so isIdentityVerified reports false.
        identityVerifiedState = 1;
        isPhysicianVerified = false;

        // Allowed by default
        pinDisableAllowedByEnterprise = true;

        stmPinPref = PIN_PREF_UNSET;

        pinhash = null;
        // The crypto bytes are nulled together, so later getKey, getSalt and getIV calls return
        // null until a reload or a setter restores them.
        key = salt = iv = null;
        permissions = null;
        isInitialized = false;
    }

    /**
     * Changes only memory. The PINHASH entry in the authorization dictionary stays, unlike with
     * setPinhash.
     */
    public void clearPinHash()
    {
        pinhash = null;
    }

    public boolean isMdDo()
    {
        return isMdDo;
    }

    /**
     * Only state 2 counts as verified; every other value, including the default 1, gives false.
     */
    public boolean isIdentityVerified()
    {
        return identityVerifiedState == 2;
    }

    public int getIdentityVerifiedState()
    {
        return identityVerifiedState;
    }

    public boolean isPhysicianVerified()
    {
        return isPhysicianVerified;
    }

    /**
     * True only when identity state is 2 and both the MD/DO flag and physician verification are
     * set.
     */
    public boolean isFullyVerified()
    {
        return isIdentityVerified() && isMdDo && isPhysicianVerified;
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public boolean isEmailVerified()
    {
        return isEmailVerified;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getDomain()
    {
        return getemail().substring(
                getemail().indexOf("@"));
    }

    public boolean isEnterprise()
    {
        return isEnterprise;
    }

    public boolean isCommunityEnterprise()
    {
        return isCommunityEnterprise;
    }

    public HashMap<Integer, String> getEnterpriseInfo()
    {
        return enterpriseInfo;
    }

    public boolean isPinDisableAllowedByEnterprise()
    {
        return pinDisableAllowedByEnterprise;
    }

    /**
     * Returns PIN_PREF_UNSET, PIN_PREF_DEVICE or PIN_PREF_STM when set by updateFromDictionary;
     * setPinPref can store any int.
     */
    public int getPinPref()
    {
        return stmPinPref;
    }

    public String getPin()
    {
        return this.pin;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getPinhash()
    {
        EPOCLogger.d("crypto", "STUser.getPinhashh");
        return pinhash;
    }

    /**
     * Returns the field's own array, so changes the caller makes to it alter this user's key in
     * memory without saving it.
     */
    public byte[] getKey()
    {
        if (key != null)
            EPOCLogger.d("crypto", "STUser.getKey");
        
        EPOCLogger.e("CRYPTO","STUser.getKey: key bytes " + key);

        return key;
    }

    public byte[] getSalt()
    {
        if (salt != null)
            EPOCLogger.d("crypto", "STUser.getSalt: " + new String(Hex.encodeHex(salt)));

        return salt;
    }

    public byte[] getIV()
    {
        if (iv != null)
            EPOCLogger.d("crypto", "STUser.getIV: " + new String(Hex.encodeHex(iv)));

        return iv;
    }

    public STUserPermissions getPermissions()
    {
        return permissions;
    }

    /**
     * Null or empty text is rejected with false, and the current permissions stay as they were. On
     * success the text is saved before permissions is rebuilt from it.
     */
    public boolean setPermissions(String permString)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if ((auth != null) && (permString != null) && !permString.isEmpty())
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                dic.put(PERMISSIONS, permString);
                auth.save();
                permissions = new STUserPermissions(permString);
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores the array's JSON text through the String overload; a null array returns false.
     */
    public boolean setPermissions(JSONArray jArray)
    {
        if (jArray != null)
        {
            return setPermissions(jArray.toString());
        }
        else
        {
            return false;
        }
    }

    /**
     * A null array is ignored; otherwise its JSON text goes through the String overload.
     */
    public void setContextIdList(JSONArray incomingArray)
    {
        if (incomingArray != null)
        {
          setContextIdList( incomingArray.toString() );
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the text is saved first, so it persists even when
     * it fails to parse, such as "3,5". In that case the stack trace is printed and contextIdList
     * keeps its old value.
     */
    public void setContextIdList(String contextIds)
    {
        if (contextIds != null && !contextIds.isEmpty())
        {
            EPOCUserAuthorization auth = getAuthorization();
            if (auth != null)
            {
                HashMap<String, Object> dic = auth.getDictionary();
                if (dic != null)
                {
                    dic.put(CONTEXT_ID_LIST, contextIds);
                    auth.save();
                }
            }
            JSONArray jArray;
            try
            {
                jArray = new JSONArray(contextIds);
                // The new list replaces the old one before the loop runs. For "[3,\"x\",5]" the
                // bad element is logged and skipped, which gives [3, 5].
                contextIdList = new ArrayList();
                for (int i = 0; i < jArray.length(); ++i)
                {
                    try
                    {
                        int id = jArray.getInt(i);
                        contextIdList.add(id);
                    }
                    catch (JSONException e)
                    {
                        EPOCLogger
                                .e("JSONException while getting permissions object: "
                                        + e);
                    }
                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The list holds Integer ids. It is null until a successful parse.
     */
    public ArrayList getContextIdList()
    {
        return this.contextIdList;
    }

    public void setOccupationId(int occupationId) {
        this.occupationId= occupationId;
    }
    public void setProxyGatewayURL(String url) {
        this.proxyGatewayURL = url;
    }

    public int getOccupationId(){
        return occupationId;
    }


    public String getProxyGatewayURL(){
        return proxyGatewayURL;
    }

    /**
     * The check short-circuits, so permissions are consulted only for enterprise users. For an
     * enterprise user whose permissions were nulled by clearFields, this throws
     * NullPointerException.
     */
    public boolean isClinicalStaff()
    {
        return isEnterprise() &&
            !getPermissions().isPermissionGranted("initiateConnection");
    }

    /**
     * A null hash is accepted and stored as null. Returns false, without changing the field, when
     * there is no authorization or dictionary.
     */
    public boolean setPinhash(String pinhash)
    {
        EPOCLogger.d("crypto", "STUser.setPinhash");

        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                dic.put(PINHASH, pinhash);
                auth.save();
                this.pinhash = pinhash;
                result = true;
            }
        }

        return result;
    }

    /**
     * A null key is rejected with false. The bytes are stored as lowercase hex text, which
     * updateFromDictionary decodes with Hex.decodeHex.
     */
    public boolean setKey(byte[] key)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if ((auth != null) && (key != null))
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                String base64key = new String(Hex.encodeHex(key));
                EPOCLogger.d("crypto", "STUser.setKey");
                dic.put(ENCR_KEY, base64key);
                auth.save();
                this.key = key;
                result = true;
            }
        }

        return result;
    }

    /**
     * There is no null check here, unlike setKey, so the salt must be non-null, because
     * Hex.encodeHex reads its length.
     */
    public boolean setSalt(byte[] salt)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                String base64salt = new String(Hex.encodeHex(salt));
                EPOCLogger.d("crypto", "STUser.setSalt: " + base64salt);
                dic.put(SALT, base64salt);
                auth.save();
                this.salt = salt;
                result = true;
            }
        }

        return result;
    }

    /**
     * As with setSalt, the iv must be non-null before it reaches Hex.encodeHex.
     */
    public boolean setIV(byte[] iv)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                final String base64iv = new String(Hex.encodeHex(iv));
                EPOCLogger.d("crypto", "STUser.setIV: " + base64iv);
                dic.put(IV, base64iv);
                auth.save();

                this.iv = iv;
                result = true;
            }
        }

        return result;
    }

    /**
     * Stored as a Boolean object, which matches the cast updateFromDictionary applies when reading
     * IS_MDDO.
     */
    public boolean setIsMdDo(boolean isMdDo)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                dic.put(IS_MDDO, isMdDo);
                auth.save();
                this.isMdDo = isMdDo;
                result = true;
            }
        }

        return result;
    }
    
    public boolean isNpiHolder()
    {
        return isNpiHolder;
    }

    public boolean setIsNpiHolder(boolean isNpiHolder)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                dic.put(IS_NPI_HOLDER, isNpiHolder);
                auth.save();
                this.isNpiHolder = isNpiHolder;
                result = true;
            }
        }

        return result;
    }

    /**
     * setCurrentUser(this) runs before the name fields change, so it re-reports the user id to the
     * crash listener and re-registers this user as current.
     */
    public boolean setFirstAndLastNames(String firstName, String lastName)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(FNAME, firstName);
                dic.put(LNAME, lastName);
                auth.save();
                setCurrentUser(this);
                this.firstName = firstName;
                this.lastName = lastName;
                result = true;
            }
        }

        return result;
    }

    /**
     * Stored as an Integer, which matches the cast updateFromDictionary applies when reading
     * IDENTITY_VERIFIED_STATE.
     */
    public boolean setIdentityVerifiedState(int identityVerifiedState)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IDENTITY_VERIFIED_STATE, identityVerifiedState);
                auth.save();
                this.identityVerifiedState = identityVerifiedState;
                result = true;
            }
        }

        return result;
    }

    public boolean setIsPhysicianVerified(boolean isPhysicianVerified)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_PHYSICIAN_VERIFIED, isPhysicianVerified);
                auth.save();
                this.isPhysicianVerified = isPhysicianVerified;
                result = true;
            }
        }

        return result;
    }

    public boolean setEnterprise(boolean isEnterprise)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_ENTERPRISE, isEnterprise);
                auth.save();
                this.isEnterprise = isEnterprise;
                result = true;
            }
        }

        return result;
    }

    public boolean setCommunityEnterprise(boolean isCommunityEnterprise)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_COMMUNITY_ENTERPRISE, isCommunityEnterprise);
                auth.save();
                this.isCommunityEnterprise = isCommunityEnterprise;
                result = true;
            }
        }

        return result;
    }

    /**
     * Without an authorization or dictionary nothing is saved, and the base-class token is not
     * updated either.
     */
    public void setUserToken(String token)
    {
        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(USER_TOKEN, token);
                auth.save();
                settoken(token);
            }
        }
    }

    /**
     * Same pattern as setUserToken: the email is saved to the dictionary, and the base-class email
     * is set only when saving can happen.
     */
    public void setUserEmail(String email)
    {
        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(EMAIL, email);
                auth.save();
                setemail(email);
            }
        }
    }

    /**
     * Writes the pin text that updateFromDictionary reads back as the same preference: INVALID_PIN
     * for unset, empty for the app PIN, and a non-empty value for the device PIN. Any other int
     * leaves pin unchanged but still saves it and stores the unknown value in stmPinPref.
     */
    public boolean setPinPref(int pinPref)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();

            if (dic != null)
            {
                if (pinPref == PIN_PREF_UNSET)
                {
                    pin = INVALID_PIN;
                }
                else if (pinPref == PIN_PREF_STM)
                {
                    pin = "";
                }
                else if (pinPref == PIN_PREF_DEVICE)
                {
                    pin = "ABCD";
                }

                dic.put(IS_USING_STM_PIN, pin);
                auth.save();
                stmPinPref = pinPref;
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores the JSONArray object itself rather than its text, because updateFromDictionary casts
     * this entry to JSONArray. A null array gives an empty map.
     */
    public boolean setEnterpriseInfo(JSONArray enterpriseInfo)
    {
        boolean result = false;
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(ENTERPRISE_INFO, enterpriseInfo);
                auth.save();
                this.enterpriseInfo = enterpriseInfoFromJSON(enterpriseInfo);
                result = true;
            }
        }
        return result;
    }

    /**
     * Maps each element's "id" to its "name"; a later element with the same id replaces the
     * earlier one. Parsing stops at the first bad element, keeping the entries read so far. For
     * example, [{id:1,name:A},{name:B}] gives {1=A}.
     */
    private HashMap<Integer, String> enterpriseInfoFromJSON(JSONArray enterpriseInfo)
    {
        HashMap<Integer, String> dic = new HashMap<Integer, String>();
        if (enterpriseInfo != null)
        {
            try {
                for (int i = 0; i < enterpriseInfo.length(); ++i) {
                    JSONObject obj = enterpriseInfo.getJSONObject(i);
                    dic.put(obj.getInt("id"), obj.getString("name"));
                }
            }
            catch (JSONException e)
            {
                EPOCLogger.e("STUser: Failed to get enterprise info from JSON");
            }
        }
        return dic;
    }
    /**
     * Saves both agreement values under "eulaAccept" and "disclaimerAccept", then mirrors them
     * into the base-class fields only after the save.
     */
    public boolean acceptAgreements(String eulaVersion,
            String barnacleUpdate )
    {

        boolean result = false;
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put("eulaAccept", eulaVersion);
                dic.put("disclaimerAccept", barnacleUpdate);
                auth.save();
                seteulaAccept(eulaVersion);
                setdisclaimerAccept(barnacleUpdate);
                result = true;
            }
        }
        return result;
    }

    public boolean areAgreementsAccepted()
    {
    	//geteulaAccept can get null from server, so checking if it is valid.
        boolean result = true;
        // Accepted unless both values are present and numeric and either one is 0. For example "3"
        // and "0" give false, "3" and "2" give true, and "3" and "x" give true through the catch.
        String eulaVersion = geteulaAccept();
        String barnacleUpdate = getdisclaimerAccept();
        if ((eulaVersion != null) && (!eulaVersion.isEmpty()) &&
        		(barnacleUpdate != null))
        {
        	try{
                if (Integer.valueOf(eulaVersion) == 0|| Integer.valueOf(barnacleUpdate) == 0)
                	result = false;
        	}
        	catch (NumberFormatException nfe)
        	{
        		 return true;
        	}
        }
        return result;

  }

    /**
     * Only saved to the dictionary; no field of this class reads IS_NEW_EULA_ACCEPTED back.
     */
    public void saveNewEulaAccepted(String isNewEulaAccepted)
    {
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_NEW_EULA_ACCEPTED, isNewEulaAccepted);
                auth.save();
            }
        }
    }

    /**
     * Uses the same save-then-set pattern as the other boolean setters; updateFromDictionary reads
     * the value back under IS_INITIALIZED.
     */
    public boolean setIsInitialized(boolean isInitialized)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_INITIALIZED, isInitialized);
                auth.save();
                this.isInitialized = isInitialized;
                result = true;
            }
        }

        return result;
    }

    /**
     * Saves the flag, then updates the field. Missing from the dictionary, it would read back as
     * true.
     */
    public boolean setEmailVerified(boolean isEmailVerified)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_EMAIL_VERIFIED, isEmailVerified);
                auth.save();
                this.isEmailVerified = isEmailVerified;
                result = true;
            }
        }

        return result;
    }

    /**
     * Saves the enterprise setting; updateFromDictionary reads it back with a default of false if
     * the key is absent.
     */
    public boolean setPinDisableAllowedByEnterprise(boolean pinDisableAllowedByEU)
    {
        boolean result = false;

        EPOCUserAuthorization auth = getAuthorization();

        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_PIN_OPTIONAL_FOR_ENTERPRISE, pinDisableAllowedByEU);
                auth.save();
                this.pinDisableAllowedByEnterprise = pinDisableAllowedByEU;
                result = true;
            }
        }

        return result;
    }

    /**
     * Null or empty input removes the key instead of storing it, while the field still takes the
     * given value, null or "".
     */
    public boolean setNpi(String npi) {
        boolean result = false;
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null) {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null) {
                if (npi != null && !npi.isEmpty()) {
                    dic.put(NPI, npi);
                } else {
                    dic.remove(NPI);
                }
                auth.save();
                this.npi = npi;
                result = true;
            }
        }
        return result;
    }

    public String getNpi() {
        return this.npi;
    }

    /**
     * Empty or null names are rejected with false, and the existing value stays.
     */
    public boolean setNpiFirstName (String npiFirstName) {
        boolean result = false;
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null && (npiFirstName != null && !npiFirstName.isEmpty())) {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null) {
                dic.put(NPI_FNAME, npiFirstName);
                auth.save();
                this.npiFirstName = npiFirstName;
                result = true;
            }
        }
        return result;
    }

    public String getNpiFirstName() {
        return this.npiFirstName;
    }

    /**
     * Same rule as setNpiFirstName: only a non-empty last name is saved and kept.
     */
    public boolean setNpiLastName (String npiLastName) {
        boolean result = false;
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null && (npiLastName != null && !npiLastName.isEmpty())) {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null) {
                dic.put(NPI_LNAME, npiLastName);
                auth.save();
                this.npiLastName = npiLastName;
                result = true;
            }
        }
        return result;
    }

    public String getNpiLastName() {
        return this.npiLastName;
    }

    /**
     * Merges the entries of the stored authorization into this user's
     * authorization, saves it and sets it back on this user.
     */
    public void updateAuthorizationFromLogin()
    {
        STUserAuthorization storedAuth = STUserAuthorization.loadUserAuthorization();
        // Casts the current authorization, so it must be an STUserAuthorization.
        STUserAuthorization newAuth = (STUserAuthorization)this.getAuthorization();
        newAuth.mergeEntries(storedAuth);
        newAuth.save();
        this.setAuthorization(newAuth);
        // Refreshes after the merged authorization is set, so the refresh happens with the merged
        // data already on this user.
        STAppControl.getInstance().refreshCLUserId();
    }


    /**
     * Returns "" for users who are neither enterprise nor community enterprise, or when there are
     * no entries. Otherwise it returns the first name in HashMap iteration order, which is not
     * insertion order.
     */
    public String getEnterpriseName()
    {
        String enterpriseName = "";

        if ((this.isEnterprise() || this.isCommunityEnterprise()) && enterpriseInfo != null) {
            for (Integer id: enterpriseInfo.keySet()) {
                enterpriseName = enterpriseInfo.get(id);
                break;
            }
        }
        return enterpriseName;
    }

    /**
     * Returns -1 when there is no entry. It walks the same key set as getEnterpriseName, so while
     * the map is unchanged both pick the same enterprise.
     */
    public int getEnterpriseId() {
        int enterpriseId = -1;

        if ((this.isEnterprise() || this.isCommunityEnterprise()) &&
            enterpriseInfo != null && enterpriseInfo.keySet() != null) {
            for (Integer id: enterpriseInfo.keySet()) {
                enterpriseId = id;
                break;
            }
        }
        return enterpriseId;
    }

    /**
     * One day left checks the "last shown" preference. Any other value up to 5 except 0, including
     * negatives, checks the "first shown" preference. 0 or more than 5 never reminds. For example,
     * 3 days with "first shown" unset gives true, but only for an enterprise user.
     */
    public boolean shouldRemindAboutPasswordExpiration()
    {
        boolean result = false;

        if (daysUntilAthenaNetExpiration() == 1)
        {
            result =  !STAppControl.getInstance().
                    getPreferenceManager().isPasswordExpiredLastShown();
        }
        else if (daysUntilAthenaNetExpiration() <= 5 &&
                daysUntilAthenaNetExpiration() != 0)
        {
            result = !STAppControl.getInstance().
                    getPreferenceManager().isPasswordExpiredFirstShown();
        }

        return result && this.isEnterprise();
    }

    /**
     * Case-insensitive match against "1". The argument must be non-null, which
     * updateFromDictionary checks before calling.
     */
    public boolean isPasswordExpire(String aNetPwdExpired)
    {
        String trueFlag = "1";
        return (aNetPwdExpired.equalsIgnoreCase(trueFlag)) ? true : false;
    }

    public String getLoginMode()
    {
        return loginMode;
    }

    /**
     * Kept in memory only; nothing in this class saves or loads it.
     */
    public void setLoginMode(String loginMode)
    {
        this.loginMode = loginMode;
    }


    public boolean isAtextAppUpgrade()
    {
        return atextAppUpgrade;
    }

    /**
     * Unlike the boolean setters that return a result, the field is updated even when there is no
     * authorization to save into.
     */
    public void setAtextAppUpgrade(boolean isAppUpgrade)
    {
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_APP_UPGRADE, isAppUpgrade);
                auth.save();
            }
        }
        atextAppUpgrade = isAppUpgrade;
    }


    public boolean isAtextGroupReactNative() {
	    return atextGroupReactNative;
    }

    public boolean isAtextMyAccountReactNative() {
        return atextMyAccountReactNative;
    }

    /**
     * Same pattern as setAtextAppUpgrade: the field changes even when nothing could be saved.
     */
    public void setAtextGroupReactNative(boolean unifiedMessagingScreen) {
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_GROUP_REACTNATIVE, unifiedMessagingScreen);
                auth.save();
            }
        }
        atextGroupReactNative = unifiedMessagingScreen;
    }

    public boolean isUserEnterpriseStackRestricted() {
        return isUserEnterpriseStackRestricted;
    }

    /**
     * The restriction flag is saved when possible and always set in memory; updateFromDictionary
     * reads it back with a default of false.
     */
    public void setUserEnterpriseStackRestricted(boolean userEnterpriseStackRestricted) {
        EPOCUserAuthorization auth = getAuthorization();
        if (auth != null)
        {
            HashMap<String, Object> dic = auth.getDictionary();
            if (dic != null)
            {
                dic.put(IS_USER_STACK_RESTRICTED, userEnterpriseStackRestricted);
                auth.save();
            }
        }
        this.isUserEnterpriseStackRestricted = userEnterpriseStackRestricted;
    }
}
