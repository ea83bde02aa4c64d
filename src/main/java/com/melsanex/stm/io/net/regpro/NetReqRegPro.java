/*
 * Base for requests to the RegPro user profile service. It supplies the base URL, builds request
 * URLs from an action, an optional sub-action and a JSON data object, and extracts the list of
 * server error strings from a reply. Each subclass here implements makeUrl with one of the build
 * methods, and processResponse, which reads data.errcode and often maps the first entry from
 * getErrors through ErrorCode.RegPro. The build methods log and return null on an EPOCException
 * rather than throwing.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NetReqRegPro represents a single request to a REST RegPro end point.
 * Concrete implementations of this class should specify the required parameters
 * for their service
 */
public abstract class NetReqRegPro extends NetworkRequest {

    /* The base module name for RegPro */
    protected static final String MODULE_NAME = "/userprofile";

    /**
     * These strings are compared with the errcode of entries in a reply's errors array, as
     * collected by getErrors; for example, NetReqGetSpecialties checks for ECOMM_NO_SPECIALTIES.
     */
    public static final String ECOMM_DOB_FORMAT_ERROR = "ASE020010"; // Invalid
                                                                     // date
                                                                     // specified
    public static final String ECOMM_FIRST_NAME_FORMAT_ERROR = "ASE020022"; // Invalid
                                                                            // First
                                                                            // name
    public static final String ECOMM_LAST_NAME_FORMAT_ERROR = "ASE020023"; // Invalid
                                                                           // last
                                                                           // name
    public static final String ECOMM_FIRST_NAME_LENGTH_ERROR = "ASE020002"; // First
                                                                            // Name
                                                                            // is
                                                                            // too
                                                                            // long
    public static final String ECOMM_LAST_NAME_LENGTH_ERROR = "ASE020003"; // Last
                                                                           // name
                                                                           // is
                                                                           // too
                                                                           // long
    public static final String ECOMM_ZIP_FORMAT_ERROR = "ASE030006"; // Invalid
                                                                     // Zip
                                                                     // Code
    public static final String ECOMM_PASSWORD_LENGTH_ERROR = "ASE020011"; // Invalid
                                                                          // Password
                                                                          // length
    public static final String ECOMM_PASSWORD_FORMAT_ERROR = "ASE020004"; // Invalid
                                                                          // Password
                                                                          // characters
    public static final String ECOMM_PASSWORD_STRENGTH_ERROR = "ASE030004"; // Invalid
                                                                            // Password.
                                                                            // try
                                                                            // again
    public static final String ECOMM_INVALID_EMAIL = "ASE020001"; // Username
                                                                  // email is
                                                                  // invalid
    public static final String ECOMM_EMAIL_ALREADY_REGISTERED = "ASE030002"; // This
                                                                             // account
                                                                             // is
                                                                             // already
                                                                             // registered.
    public static final String ECOMM_SPECIALTY_ERROR = "ASE030024"; // Invalid
                                                                    // specialty
    public static final String ECOMM_NO_SPECIALTIES = "ASE030010"; // No
                                                                   // specialties
                                                                   // found for
                                                                   // occupation
    public static final String ECOMM_PHYS_VERIFICATION_ERROR = "ASE030019";// Physician
                                                                           // verification
                                                                           // error
    public static final String ECOMM_TOO_YOUNG_ERROR = "ASE030026"; // User is
                                                                    // too young
    public static final String ECOMM_TOO_OLD_ERROR = "ASE030027"; // User is
                                                                  // too old
    public static final String ECOMM_GRAD_YEAR_TOO_LOW_ERROR = "ASE030028"; // Graduation
                                                                            // year
                                                                            // too
                                                                            // low
    public static final String ECOMM_GRAD_YEAR_TOO_HIGH_ERROR = "ASE030029"; // Graduation
                                                                             // year
                                                                             // too
                                                                             // high
    public static final String ECOMM_GRAD_YEAR_FORMAT_ERROR = "ASE020016"; // Graduation
                                                                           // year
                                                                           // format

    public static final String ECOMM_LN_BAD_DATA = "ASE030045"; // LexisNexis -
                                                                // Bad data

    public static final String ECOMM_LN_BAD_NAME = "ASE030040"; // LexisNexis -
                                                                // Bad name.

    public static final String ECOMM_LN_BAD_KNOWN_INFO = "ASE030062"; // LexisNexis -
                                                                      // Known info
                                                                      // not found.

    public static final String ECOMM_LN_SERVER_ERROR = "ASE030034";// LexisNexis -
                                                                   // Server
                                                                   // error
    public static final String ECOMM_SSO_PROVIDER_ERROR = "ASE030093"; // SSO
                                                                       // Provider
                                                                       // error

    // Some generalized error strings
    public static final String ECOMM_GENERAL_SERVER_ERROR = "GeneralServerError";
    /**
     * This and ECOMM_GENERAL_SERVER_ERROR are not server codes. getErrors adds this one when the
     * reply cannot be parsed, and the general one when no error string was found.
     */
    public static final String ECOMM_BAD_RESPONSE_ERROR = "BadResponse";

    @Override
    protected String getBaseUrlString() {
        // Shared by every subclass shown, since none overrides it.
        return STMUtil.getUrl(4) + MODULE_NAME;
    }

    /**
     * Always returns a non-empty list. It parses data.errcode and, if it is non-zero, collects
     * each errors[i].errcode string in order. A missing errors array or an entry without errcode
     * adds ECOMM_BAD_RESPONSE_ERROR, after any strings already gathered. For example, errcode 6
     * with errors [{"errcode":"ASE030002"}] gives ["ASE030002"].
     */
    protected ArrayList<String> getErrors(String jsonText) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            JSONObject nodes = new JSONObject(jsonText);
            JSONObject obj = nodes.getJSONObject("data");
            int error = obj.getInt("errcode");
            if (error != 0) {
                JSONArray errors = obj.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject node = errors.getJSONObject(i);
                    String errcode = node.getString("errcode");
                    ret.add(errcode);
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e(getClass().getName() + ": Cannot parse the response", e);
            ret.add(ECOMM_BAD_RESPONSE_ERROR);
        }
        // Reached when errcode is zero, or when it is non-zero but the errors array is empty.
        if (ret.isEmpty()) ret.add(ECOMM_GENERAL_SERVER_ERROR);
        return ret;
    }

    /**
     * Builds a URL from the module and apiMethod, with the data object's JSON text as a single
     * value named data; null data leaves that value out. On EPOCException it logs and returns
     * null, so callers must handle a null URL.
     */
    protected URL buildRegproUrlWithData(String module, String apiMethod, JSONObject data) {
        URL theUrl = null;
        try {
            EPOCURLBuilder builder = URLBuilderWithActionSubaction(module, apiMethod);
            if (data != null) {
                builder.setValue(data.toString(), "data");
            }

            theUrl = builder.url();

        } catch (EPOCException e) {
            EPOCLogger.e(getClass().getName() + ": Cannot build url", e);
        }

        return theUrl;
    }

    /**
     * Same as the three-argument form, for endpoints with a single action, as NetReqSaveProfile
     * uses.
     */
    protected URL buildRegproUrlWithData(String apiMethod, JSONObject data) {
        URL theUrl = null;
        try {
            EPOCURLBuilder builder = URLBuilderWithAction(apiMethod);
            if (data != null) {
                builder.setValue(data.toString(), "data");
            }

            theUrl = builder.url();

        } catch (EPOCException e) {
            EPOCLogger.e(getClass().getName() + ": Cannot build url", e);
        }

        return theUrl;
    }

    protected URL buildRegproUrl(String module, String apiMethod) {
        // Passes whatever getData() holds at this moment, so a subclass's put calls must run
        // first.
        return buildRegproUrlWithData(module, apiMethod, getData());
    }

    protected URL buildRegproUrl(String apiMethod) {
        // Single-action counterpart of the method above.
        return buildRegproUrlWithData(apiMethod, getData());
    }
}
