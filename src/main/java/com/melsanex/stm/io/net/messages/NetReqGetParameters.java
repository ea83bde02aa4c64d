/*
 * Fetches client parameters from the user-profile module and stores its version and polling
 * settings in preferences. makeUrl sends only the action. getBaseUrlString points the request at
 * that module. processResponse copies each key it finds into STPreferences, then calls
 * handleKillSwitch. It returns Integer 0 on success and null otherwise, always setting the app
 * error code.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public call to get client parameters.
 *
 */
public class NetReqGetParameters extends NetReqMessages {


    /** The Constant ACTION. */
    private static final String ACTION = "getparameters"; //$NON-NLS-1$

    /** The Constant JSON_ALLOWED_VERSIONS. */
    private static final String JSON_ALLOWED_VERSIONS = "allowedVersions"; //$NON-NLS-1$

    /** The Constant JSON_SOFT_UPDATE_VERSIONS. */
    private static final String JSON_SOFT_UPDATE_VERSIONS = "softUpdateVersions"; //$NON-NLS-1$

    /** The Constant JSON_WARN_INTERVAL_HOURS. */
    private static final String JSON_WARN_INTERVAL_HOURS = "intervalHrs"; //$NON-NLS-1$

    private static final String JSON_UPGRADE_URL = "upgradeUrl"; //$NON-NLS-1$

    private static final String JSON_RELEASE_NOTES = "releaseNotes"; //$NON-NLS-1$


    private static final String JSON_OPTIMIZE_LONGPOLLING = "optimizeLongPolling";

    public NetReqGetParameters() {
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
     */

    @Override
    public URL makeUrl() throws JSONException {
        URL url;
        try{
            EPOCURLBuilder builder = URLBuilderWithAction(ACTION);
            url = builder.url();
        } catch (EPOCException e) {
            EPOCLogger.e(this.getClass().getName() + ": Cannot build url");
            url = null;
        }

        return url;
    }

    /**
     * Path appended to the server base URL in getBaseUrlString.
     */
    protected final static String MODULE_NAME = "/userprofile";

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#getBaseUrlString()
     */

    @Override
    protected String getBaseUrlString() {
        // Replaces the base URL that the shared URL builder uses for this request.
        return STMUtil.getUrl(4) + MODULE_NAME;
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#processResponse(java.lang.String)
     */

    @Override
    public Object processResponse(String response) {
        JSONObject jsonObject;
        int error;
        try {
            jsonObject = new JSONObject(response).getJSONObject("data");
            error = jsonObject.getInt("errcode");
            // This object is required even when errcode is non-zero; if it is missing the
            // JSONException path records error 63.
            JSONObject jsonVersionDetails = jsonObject.getJSONObject("getVersionDetails");
            if (error == 0) {
                STPreferences sPrefs = STAppControl.getInstance()
                        .getPreferenceManager();
                // Each key is optional; an absent one leaves the stored preference unchanged.
                if(jsonVersionDetails.has(JSON_OPTIMIZE_LONGPOLLING)){
                    sPrefs.setOptimizeLongPolling(jsonVersionDetails.getBoolean(JSON_OPTIMIZE_LONGPOLLING));
                }
                if(jsonVersionDetails.has(JSON_ALLOWED_VERSIONS)){
                    sPrefs.setAllowedVersions(jsonVersionDetails.getString(JSON_ALLOWED_VERSIONS));
                }
                if (jsonVersionDetails.has(JSON_SOFT_UPDATE_VERSIONS)) {
                    sPrefs.setSoftUpdateVersions(jsonVersionDetails.getString(JSON_SOFT_UPDATE_VERSIONS));
                }
                if (jsonVersionDetails.has(JSON_WARN_INTERVAL_HOURS)) {
                    // The value is read as a string and parsed, so a JSON number such as 24
                    // becomes "24" and then 24.
                    sPrefs.setUpgradeReminderInterval(Integer.parseInt(jsonVersionDetails.getString(JSON_WARN_INTERVAL_HOURS)));
                }
                if (jsonVersionDetails.has(JSON_UPGRADE_URL)) {
                    sPrefs.setKillSwitchUpgradeURL(jsonVersionDetails.getString(JSON_UPGRADE_URL));
                }
                if (jsonVersionDetails.has(JSON_RELEASE_NOTES)) {
                    sPrefs.setReleaseNotes(jsonVersionDetails.getString(JSON_RELEASE_NOTES));
                }
                // We know we have saved our new parameters so run with them immediately
                STAppControl.getInstance().handleKillSwitch(STMUtil.getKillSwitchStatus());
            }
        } catch (JSONException e) {
            error = 63;
        }
        setAppErrorCode(error);
        // The app error code was already set, so callers can read the failure reason when this
        // returns null.
        return (error == 0 ? Integer.valueOf(error)
                : null);
    }
}
