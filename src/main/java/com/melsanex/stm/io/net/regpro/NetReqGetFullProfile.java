/*
 * Loads the signed-in user's full profile and spreads it through the app. processResponse converts
 * errcode to an app code. On success it copies eight fields from userProfile into an
 * STFullProfile, saves hasProfile in preferences, sets the current user's first and last names,
 * and sends specialty and occupation to Amplitude as user properties. canRetry opts this request
 * out of retries.
 */
package com.melsanex.stm.io.net.regpro;

import com.amplitude.api.Amplitude;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetFullProfile extends NetReqRegPro {

    private static final String ACTION = "getprofile";

    @Override
    public URL makeUrl() throws JSONException {
        // No extra data is attached; the getprofile action alone identifies the request.
        return buildRegproUrlWithData(ACTION, null);
    }

    @Override
    public Object processResponse(String jsonResponse) {
        JSONObject result = null;

        STFullProfile fullProfile = new STFullProfile();
        Integer errorCode = 0;
        try {
            result = new JSONObject(jsonResponse);
            result = result.getJSONObject("data");
            errorCode = result.getInt("errcode");
            errorCode = ErrorCode.RegPro.toAppCode(errorCode);
            // The converted code is stored before the branch, so callers see it on both the
            // success and error paths.
            setAppErrorCode(errorCode);

            if (errorCode == 0) {
                fullProfile.setErrorCode(errorCode);
                // Every field is required. A missing one throws before the preference, user and
                // Amplitude updates below. For example, a reply without practiceCity changes
                // nothing and returns null with ERROR_CODE_JSON_FORMAT.
                JSONObject userProfile = result.getJSONObject("userProfile");
                fullProfile.setPrimarySpecialty(userProfile.getString("primarySpecialty"));
                fullProfile.setWorkZip(userProfile.getString("practiceZip"));
                fullProfile.setFirstName(userProfile.getString("firstName"));
                fullProfile.setLastName(userProfile.getString("lastName"));
                fullProfile.setOccupation(userProfile.getString("occupation"));
                fullProfile.setOccupationId(userProfile.getInt("occupationId"));
                fullProfile.setPracticeCity(userProfile.getString("practiceCity"));
                fullProfile.setPracticeState(userProfile.getString("practiceState"));
                boolean hasProfile = userProfile.getBoolean("hasProfile");
                STAppControl.getInstance().getPreferenceManager().setHasSavedProfile(hasProfile);
                STUser.getCurrentUser().setFirstAndLastNames(fullProfile.getFirstName(),
                        fullProfile.getLastName());
                setAmplitudeUserProperties(fullProfile.getPrimarySpecialty(),
                        fullProfile.getOccupation());
            } else {
                // A nonzero converted code returns null; the code itself was already stored above.
                fullProfile = null;
            }
        } catch (JSONException je) {
            EPOCLogger.e("NetReqGetFullProfile",
                    "Error while processing response in processResponse()", je);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            fullProfile = null;
        }

        return fullProfile;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    /**
     * Puts the keys Speciality and Occupation into one JSON object and sets it on the shared
     * Amplitude instance.
     */
    private void setAmplitudeUserProperties(String specialty, String occupation) {
        try {
            JSONObject userProperties = new JSONObject();
            userProperties.put("Speciality", specialty);
            userProperties.put("Occupation", occupation);
            Amplitude.getInstance().setUserProperties(userProperties);
        } catch (JSONException e) {
            // cannot happen
        }
    }
}
