/*
 * Saves the user's last and first name, primary specialty and work zip through the single
 * saveprofile action, nesting them under userProfile in the data object. The reply is reduced to
 * the code from getErrorCode, and the request is marked to persist on app exit.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.stm.data.model.STFullProfile;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSaveProfile extends NetReqRegPro {
    private static final String ACTION = "saveprofile";

    STFullProfile mProfile;

    public NetReqSaveProfile(STFullProfile profile) {
        mProfile = profile;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject profile = new JSONObject();
        profile.put("lastName", mProfile.getLastName());
        profile.put("firstName", mProfile.getFirstName());
        profile.put("primarySpecialtyId", mProfile.getPrimarySpecialtyId());
        // The profile's work zip is sent under the practiceZip key.
        profile.put("practiceZip", mProfile.getWorkZip());

        data.put("userProfile", profile);
        // Uses the single-action builder because this endpoint has no sub-action.
        return buildRegproUrlWithData(ACTION, data);
    }

    @Override
    public Object processResponse(String jsonText) {
        return getErrorCode(jsonText);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
