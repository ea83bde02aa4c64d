/*
 * Loads a lightweight profile of the user from the reply's lightWeightUserProfile object: name,
 * specialty, occupation ID, profile flags and picture details. processResponse returns a filled
 * STLightweightProfile on errcode 0 and null otherwise, recording an app error code either way.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STLightweightProfile;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetLightProfile extends NetReqRegPro {

    private static final String ACTION = "getlightweightprofile";

    @Override
    public URL makeUrl() throws JSONException {
        return buildRegproUrlWithData(ACTION, null);
    }

    @Override
    public Object processResponse(String jsonResponse) {
        JSONObject result = null;
        JSONObject jsonObject = null;
        
        STLightweightProfile lightProfile = new STLightweightProfile();
        
        
        try {
            result = new JSONObject(jsonResponse);
            result = result.getJSONObject("data");
            // The profile object is read before errcode, so a reply lacking it is reported as
            // ERROR_CODE_JSON_FORMAT rather than as a server error.
            jsonObject = result.getJSONObject("lightWeightUserProfile");
            Integer errorCode = result.getInt("errcode");

            if (errorCode == 0) {
                setAppErrorCode(0);
                lightProfile.setErrorCode(errorCode);
                // Each field, including unclaimedPublicProfileNpi and the picture URL and MIME
                // type, is required; one missing field drops the whole profile to null.
                lightProfile.setFirstName(jsonObject.getString("firstName"));
                lightProfile.setLastName(jsonObject.getString("lastName"));
                lightProfile.setPrimarySpecialty(jsonObject.getString("primarySpecialty"));
                lightProfile.setOccupationId(jsonObject.getInt("occupationId"));
                lightProfile.setHasProfile(jsonObject.getBoolean("hasProfile"));
                lightProfile.setUnclaimedPublicProfileNpi(jsonObject.getString("unclaimedPublicProfileNpi"));
                lightProfile.setProfilePicUrl(jsonObject.getString("profilePicUrl"));
                lightProfile.setProfilePicMimeType(jsonObject.getString("profilePicMimeType"));
            } else {
                // Any nonzero errcode becomes the one general server error; the server's own value
                // is not kept.
                setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);
                lightProfile = null;
            }
        } catch (JSONException je) {
            EPOCLogger.e("NetReqGetFullProfile",
                    "Error while processing response in processResponse()", je);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            lightProfile = null;
        }

        return lightProfile;
    }

}
