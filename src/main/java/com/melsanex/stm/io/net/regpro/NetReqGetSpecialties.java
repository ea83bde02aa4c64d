/*
 * Fetches the specialties for a country and occupation from useraccount/specialties and returns
 * the specialties array as JSON text rather than parsed objects. The app error code starts as the
 * failed-to-get-specialties code and is set once at the end. It becomes zero on success, the
 * no-specialties code when the server lists that error, and otherwise keeps its starting value.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetSpecialties extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "specialties";
    private int mCountryId;
    private int mOccupationId;

    public NetReqGetSpecialties(int countryId, int occupationId) {
        mCountryId = countryId;
        mOccupationId = occupationId;
    }

    @Override
    public URL makeUrl() throws JSONException {
        putIntData("countryId", mCountryId);
        putIntData("occupationId", mOccupationId);
        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    @Override
    public Object processResponse(String jsonText) {
        String speciaties = null;
        // Default for every path not matched below, including a JSON parse failure, since the
        // catch block leaves it unchanged.
        int errorCode = ErrorCode.App.FAILED_TO_GET_SPECIALTIES;

        try {
            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");
            int errcode = obj.getInt("errcode");
            if (errcode == 0) {
                // Returned as the array's JSON string, so callers parse it themselves.
                speciaties = obj.getJSONArray("specialties").toString();
                if (speciaties != null) {
                    errorCode = 0;
                }
            } else {
                // Reads errors straight from data instead of through getErrors, so a missing
                // errors array throws and the default code stays.
                JSONArray errors = obj.getJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    // Stops at the first entry whose errcode equals ECOMM_NO_SPECIALTIES; other
                    // entries, and their order, do not change the result.
                    for (int x = 0; x < errors.length(); x++) {
                        JSONObject tempObj = errors.getJSONObject(x);
                        if (tempObj.getString("errcode").equals(ECOMM_NO_SPECIALTIES)) {
                            errorCode = ErrorCode.App.NO_SPECIALTIES_AVAILABLE;
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqGetSpecialties",
                    "Error while processing response in processResponse()", e);
        }

        // Runs after the try and catch on every path, so the code set is always the final choice.
        setAppErrorCode(errorCode);
        return speciaties;
    }

}
