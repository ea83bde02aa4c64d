/*
 * Holds the account attributes of a signed-in user, parsed from one JSON object by
 * objectFromJSONString, which is the only place the enterprise-stack restriction is computed and
 * the enterprise initialization flags are attached. Required keys make parsing fail if absent,
 * while newer keys fall back to defaults. The flags live in a private nested holder that is set
 * only when the JSON carries an initializationStepsRequired object. Every getInitStep accessor,
 * and getIdVerificationStatus through them, reads that holder, so they need it set first or throw
 * a NullPointerException.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STMUserAttributes {
  
  public static final String JSON_ID = "id";
  public static final String JSON_IS_STM_USER = "stmUser";
  public static final String JSON_IS_MD_DO = "mdDo";
  public static final String JSON_IS_ENTERPRISE = "enterpriseUser";
  public static final String JSON_IS_VERIFIED = "verified";
  public static final String JSON_PHONE = "phone";
  public static final String JSON_IS_PHONE_VERIFIED = "phoneVerified";
  public static final String JSON_VERIFICATION_STATUS = "idVerificationStatus";
  public static final String JSON_IS_INFO_CONFIRMED = "informationConfirmed"; 
  public static final String JSON_ARRAY_ENTINIT_STEPS = "initializationStepsRequired";
  public static final String JSON_ENTINIT_REG_INFO = "regInfoConfirmationRequired";
  public static final String JSON_ENTINIT_MDDO = "mdDoRequired";
  public static final String JSON_ENTINIT_ID_VERIF = "idVerificationRequired";
  public static final String JSON_ENTINIT_PHONE = "stmPhoneRequired";
  public static final String JSON_ENTINIT_MDDO_VERIF = "mdDoVerificationRequired";
  public static final String JSON_IS_PIN_REQ = "mobilePinRequired";
  public static final String JSON_INITIALIZED = "initialized";
  public static final String JSON_PERMISSIONS = "authorizations";
  public static final String JSON_RESTRICATED_STACK = "restricatedStack";
  public static final String JSON_ENTERPRISE_STACK = "enterpriseStack";
  public static final String JSON_NPI_HOLDER = "npiHolder";
  public static final String JSON_EMAIL_VERIFIED = "emailVerified";
  public static final String JSON_COMMUNITY_ENTERPRISE_USER = "communityEnterpriseUser";
  public static final String JSON_COMM_ENT_COLLEAGUE_NOTIF_ON = "notifNewCommunityEnterpriseColleagueEnabled";
  public static final String JSON_WELCOME_VIEWED = "welcomeViewed";
  public static final String JSON_CONTEXT_ID_LIST = "contextIdList";
  public static final String JSON_OCCUPATION_ID = "occupationid";
  public static final String JSON_PROXY_GATEWAY_URL = "newProxyGatewayURL";
  public static final String JSON_CONTEXT_STACK_NUMBER = "contextstacknumber";

  /**
   * Values expected in idVerificationStatus; getIdVerificationStatus substitutes
   * LEXIS_NEXIS_VERIFIED (2) when the enterprise flags say ID verification is not required.
   */
  public static final int LEXIS_NEXIS_UNVERIFIED = 1;
  public static final int LEXIS_NEXIS_VERIFIED = 2;
  public static final int LEXIS_NEXIS_TRIES_EXCEEDED = 3;
  public static final int LEXIS_NEXIS_INVALIDATED = 4;

  /**
   * Stays null unless the parser or setEnterpriseInitFlags supplies it; the getInitStep accessors
   * dereference it without a check.
   */
  private EnterpriseInitFlags enterpriseInitFlags;

  private int id;
  private boolean isStmUser;
  private boolean isMdDo;
  private boolean isEnterprise;
  private boolean isVerified;
  private boolean isPinRequired;
  private String phone;
  private boolean isPhoneVerified;
  private int idVerificationStatus;
  private boolean isInfoConfirmed;
  private boolean isInitialized;
  private JSONArray permissions;
  /**
   * Not a constructor argument: it starts false and only the parser sets it to true, after
   * matching a stack number.
   */
  private boolean isUserEnterpriseStackRestricted;
  private boolean isNpiHolder;
  /**
   * The false initializer is always overwritten by the constructor, so it matters only to code
   * that reads the field before construction ends.
   */
  private boolean isEmailVerified = false;
  private boolean isCommEntUser;
  private boolean isCommEntColleagueNotifOn;
  private boolean isWelcomeViewed;
  private int occupationId;
  /**
   * May be null, because the parser uses optJSONArray and passes null when contextIdList is
   * absent.
   */
  private JSONArray contextIdList;
  private String proxyGatewayURL;

  /**
   * Copies arguments as given, with no validation; the JSONArray references are stored, not
   * copied, so later edits to those arrays show through the getters.
   */
  public STMUserAttributes(int id, boolean isStmUser, boolean isMdDo, boolean isEnterprise,
                           boolean isVerified, boolean isPinRequired, String phone,
                           boolean isPhoneVerified, int idVerificationStatus,
                           boolean isInfoConfirmed, boolean isInitialized, JSONArray permissions,
                           boolean isNpiHolder, boolean isEmailVerified, boolean isCommEntUser,
                           boolean isCommEntColleagueNotifOn, boolean isWelcomeViewed, JSONArray contextIdList, int occupationId, String proxyGatewayURL) {
    this.id = id;
    this.isStmUser = isStmUser;
    this.isMdDo = isMdDo;
    this.isEnterprise = isEnterprise;
    this.isVerified = isVerified;
    this.isPinRequired = isPinRequired;
    this.phone = phone;
    this.isPhoneVerified = isPhoneVerified;
    this.idVerificationStatus = idVerificationStatus;
    this.isInfoConfirmed = isInfoConfirmed;
    this.isInitialized = isInitialized;
    this.permissions=permissions;
    this.isNpiHolder = isNpiHolder;
    this.isEmailVerified = isEmailVerified;
    this.isCommEntUser = isCommEntUser;
    this.isCommEntColleagueNotifOn = isCommEntColleagueNotifOn;
    this.isWelcomeViewed = isWelcomeViewed;
    this.contextIdList=contextIdList;
    this.occupationId= occupationId;
    this.proxyGatewayURL= proxyGatewayURL;

  }
  
  /**
   * Fails with EPOCJSONException if the text is not a JSON object or any required key is missing
   * or of the wrong type. Required keys are id, stmUser, mdDo, enterpriseUser, verified,
   * mobilePinRequired, phone, phoneVerified, idVerificationStatus, informationConfirmed,
   * initialized and authorizations. Optional keys default to false, except
   * notifNewCommunityEnterpriseColleagueEnabled, which defaults to true. occupationid defaults to
   * 0, newProxyGatewayURL to an empty string, and contextIdList to null.
   */
  public static STMUserAttributes objectFromJSONString(String userAttributes) throws EPOCJSONException {
    try {
      JSONObject user = new JSONObject(userAttributes);
      STMUserAttributes userAttr = new STMUserAttributes(
          user.getInt(JSON_ID), user.getBoolean(JSON_IS_STM_USER), user.getBoolean(JSON_IS_MD_DO),
          user.getBoolean(JSON_IS_ENTERPRISE), user.getBoolean(JSON_IS_VERIFIED), user.getBoolean(JSON_IS_PIN_REQ),
          user.getString(JSON_PHONE),
          user.getBoolean(JSON_IS_PHONE_VERIFIED), user.getInt(JSON_VERIFICATION_STATUS), user.getBoolean(JSON_IS_INFO_CONFIRMED), user.getBoolean(JSON_INITIALIZED), user.getJSONArray(JSON_PERMISSIONS), user
              .optBoolean(JSON_NPI_HOLDER,false), user.optBoolean(JSON_EMAIL_VERIFIED,false), user.optBoolean(JSON_COMMUNITY_ENTERPRISE_USER,false), user.optBoolean(JSON_COMM_ENT_COLLEAGUE_NOTIF_ON,true),
              user.optBoolean(JSON_WELCOME_VIEWED,false), user.optJSONArray(JSON_CONTEXT_ID_LIST), user.optInt(JSON_OCCUPATION_ID), user.optString(JSON_PROXY_GATEWAY_URL));

      // The steps object is optional, but once present all five of its keys are required; a
      // missing one throws and aborts the whole parse.
      JSONObject initSteps = user.optJSONObject(JSON_ARRAY_ENTINIT_STEPS);
      if (initSteps != null) {
        // Argument order must match the EnterpriseInitFlags constructor: reg info, MD/DO, ID
        // verification, phone, MD/DO verification.
        userAttr.setEnterpriseInitFlags( new EnterpriseInitFlags(
                  initSteps.getBoolean(JSON_ENTINIT_REG_INFO),
                  initSteps.getBoolean(JSON_ENTINIT_MDDO),
                  initSteps.getBoolean(JSON_ENTINIT_ID_VERIF),
                  initSteps.getBoolean(JSON_ENTINIT_PHONE),
                  initSteps.getBoolean(JSON_ENTINIT_MDDO_VERIF)
              )
          );
      }
      
      // A phone given as the literal text null is stored as an empty string, so callers can test
      // emptiness instead of comparing to that text.
      if (userAttr.getPhone().equals("null")) {
        userAttr.setPhone("");
      }
      // With org.json, optString returns an empty string rather than null for an absent key, so
      // the stack check below then finds no match.
      String restricatedStack = user.optString(JSON_RESTRICATED_STACK);
      JSONArray enterpriseStack = user.optJSONArray(JSON_ENTERPRISE_STACK);

      // The user is marked restricted if any enterpriseStack entry's contextstacknumber appears in
      // the comma-separated restricatedStack list. For example, "12,40" with entries numbered "7"
      // and "40" matches on the second entry and stops. Matching is exact text: entries are not
      // trimmed, so " 40" would not match "40".
      if (restricatedStack != null && enterpriseStack != null) {
        String [] restricatedStackList = restricatedStack.split(",");
        for (int i = 0; i < enterpriseStack.length() ; i++) {
          // An element that is not a JSON object throws JSONException here, which the catch below
          // turns into EPOCJSONException.
          JSONObject stackObject = enterpriseStack.getJSONObject(i);
          String stackNumber = stackObject.optString(JSON_CONTEXT_STACK_NUMBER);
          // Entries without a stack number are skipped, so an empty string never matches the empty
          // entry that splitting an empty list yields.
          if (stackNumber != null && !stackNumber.isEmpty()) {
            List<String> list = Arrays.asList(restricatedStackList);
            if (list.contains(stackNumber)) {
              userAttr.setUserEnterpriseStackRestricted(true);
              break;
            }
          }
        }
      }
      
      return userAttr;
    } catch (JSONException e) {
      // Logs the cause before wrapping it, so the original JSON error still reaches the log even
      // if callers discard the wrapper.
      EPOCLogger.e("Exception: " + e, e);
      throw new EPOCJSONException(e, 0, "STMUserAttributes",
          "objectFromJSONString");
    }
  }

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isStmUser() {
    return this.isStmUser;
  }

  public void setStmUser(boolean isStmUser) {
    this.isStmUser = isStmUser;
  }

  public boolean isMdDo() {
    return this.isMdDo;
  }

  public void setMdDo(boolean isMdDo) {
    this.isMdDo = isMdDo;
  }

  public boolean isEnterprise() {
    return this.isEnterprise;
  }

  public void setIsEnterprise(boolean isEnterprise) {
    this.isEnterprise = isEnterprise;
  }

  public boolean isVerified() {
    return this.isVerified;
  }

  public void setVerified(boolean isVerified) {
    this.isVerified = isVerified;
  }

  public String getPhone() {
    return this.phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public boolean isPhoneVerified() {
    return this.isPhoneVerified;
  }

  public void setPhoneVerified(boolean isPhoneVerified) {
    this.isPhoneVerified = isPhoneVerified;
  }

  /**
   * Returns the stored status only when the enterprise flags require ID verification. Otherwise it
   * reports LEXIS_NEXIS_VERIFIED, so a stored 1 with the flag false reads as 2. Requires
   * enterpriseInitFlags to be set, because getInitStepReqIdVerify dereferences it.
   */
  public int getIdVerificationStatus() {
    if ( getInitStepReqIdVerify() ) {
      return this.idVerificationStatus;
    }
    else {
      return LEXIS_NEXIS_VERIFIED;
    }
  }
  /**
   * Stores the raw status; the getter may still hide it behind LEXIS_NEXIS_VERIFIED, depending on
   * the ID verification flag.
   */
  public void setIdVerificationStatus(int idVerificationStatus) {
    this.idVerificationStatus = idVerificationStatus;
  }

  public boolean isInfoConfirmed() {
    return this.isInfoConfirmed;
  }

  public void setInfoConfirmed(boolean isInfoConfirmed) {
    this.isInfoConfirmed = isInfoConfirmed;
  }
  
  public void setEnterpriseInitFlags(EnterpriseInitFlags enterpriseInitFlags) {
    this.enterpriseInitFlags = enterpriseInitFlags;
  }

  /**
   * This accessor and the four after it need enterpriseInitFlags to be non-null, which the parser
   * guarantees only when the steps object was present.
   */
  public boolean getInitStepReqInfoConfirm() {
    return this.enterpriseInitFlags.getIsRegInfoConfirmationRequired();
  }

  public boolean getInitStepReqMddo() {
    return this.enterpriseInitFlags.getIsMdDoRequired();
  }

  public boolean getInitStepReqIdVerify() {
    return this.enterpriseInitFlags.getIsIdVerificationRequired();
  }

  public boolean getInitStepReqPhone() {
    return this.enterpriseInitFlags.getStmPhoneRequired();
  }

  public boolean getInitStepReqMdDoVerify() {
    return this.enterpriseInitFlags.getMdDoVerificationRequired();
  }

  public boolean isPinRequired() {
    return this.isPinRequired;
  }

  public void setPinRequired(boolean isPinRequired) {
      this.isPinRequired = isPinRequired;
  }

  public boolean isInitialized() {
    return this.isInitialized;
  }

  public void setInitialized(boolean isInitialized) {
    this.isInitialized = isInitialized;
  }
  
  /**
   * Returns the stored array itself, so changes made through it alter this object's state.
   */
  public JSONArray getPermissions() {
    return this.permissions;
  }

  public JSONArray getContextIdList() {
    return this.contextIdList;
  }

  public int getOccupationId() {
    return this.occupationId;
  }

  public String getProxyGatewayURL() {
    return this.proxyGatewayURL;
  }

  /**
   * True only if the parser found a matching restricted stack or a caller set it.
   */
  public boolean isUserEnterpriseStackRestricted() {
    return isUserEnterpriseStackRestricted;
  }

  public void setUserEnterpriseStackRestricted(boolean isUserEnterpriseStackRestricted) {
    this.isUserEnterpriseStackRestricted = isUserEnterpriseStackRestricted;
  }

  public boolean isNpiHolder() {
    return this.isNpiHolder;
  }

  public void setNpiHolder(boolean isNpiHolder){
    this.isNpiHolder = isNpiHolder;
  }

  public boolean isEmailVerified() {
    return this.isEmailVerified;
  }

  public void setIsEmailVerified(boolean isEmailVerified){
    this.isEmailVerified = isEmailVerified;
  }

  public boolean isCommunityEnterpriseUser() {
    return this.isCommEntUser;
  }

  public void setIsCommunityEnterpriseUser(boolean isCommEntUser) {
    this.isCommEntUser = isCommEntUser;
  }

  public boolean isCommEntColleagueNotifOn() {
    return this.isCommEntColleagueNotifOn;
  }

  public void setIsCommEntColleagueNotifOn(boolean isCommEntColleagueNotifOn) {
    this.isCommEntColleagueNotifOn = isCommEntColleagueNotifOn;
  }

  public boolean isWelcomeViewed() {
    return this.isWelcomeViewed;
  }

  public void setIsWelcomeViewed(boolean isWelcomeViewed) {
    this.isWelcomeViewed = isWelcomeViewed;
  }
  
  /**
   * EnterpriseInitFlags is a data structure for the
   * initializationStepsRequired JSON object
   *
   */
  private static class EnterpriseInitFlags {
    /**
     * The false initializers are replaced by the constructor, the only way this holder is built,
     * so every flag comes from the JSON.
     */
    private boolean regInfoConfirmationRequired = false;
    private boolean mdDoRequired = false;
    private boolean idVerificationRequired = false;
    private boolean stmPhoneRequired = false;
    private boolean mdDoVerificationRequired = false;

    /**
     * Parameter order matters because all five values are booleans; swapping arguments at the call
     * site would not be caught by the compiler.
     */
    public EnterpriseInitFlags( boolean regInfoConfirmationRequired, boolean mdDoRequired, boolean idVerificationRequired, boolean stmPhoneRequired, boolean mdDoVerificationRequired) {
      this.regInfoConfirmationRequired = regInfoConfirmationRequired;
      this.mdDoRequired  = mdDoRequired;  
      this.idVerificationRequired = idVerificationRequired;
      this.stmPhoneRequired = stmPhoneRequired;
      this.mdDoVerificationRequired = mdDoVerificationRequired;
    }

    public  boolean getIsRegInfoConfirmationRequired() {
      return this.regInfoConfirmationRequired;
    }
    public void setRegInfoConfirmationRequired( boolean b) {
      this.regInfoConfirmationRequired = b;
    }

    public  boolean getIsMdDoRequired() {
      return this.mdDoRequired;
    }
    public void setMdDoRequired( boolean b) {
      this.mdDoRequired = b;
    }

    public  boolean getIsIdVerificationRequired() {
      return this.idVerificationRequired;
    }
    public void setIdVerificationRequired( boolean b) {
      this.idVerificationRequired = b;
    }

    public  boolean getStmPhoneRequired() {
      return this.stmPhoneRequired;
    }
    public void setStmPhoneRequired( boolean b) {
      this.stmPhoneRequired = b;
    }


    public  boolean getMdDoVerificationRequired() {
      return this.mdDoVerificationRequired;
    }
    public void setMdDoVerificationRequired( boolean b) {
      this.mdDoVerificationRequired = b;
    }

  }

}
