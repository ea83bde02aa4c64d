/*
 * Requests the occupation list from useraccount/occupations with a fixed countryId and parses
 * data.occupations into STOccupation objects. A zero errcode yields the list. Any other code
 * yields null with the general server error, and a parse failure yields null with the JSON-format
 * code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STOccupation;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetOccupations extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "occupations";

    @Override
    public URL makeUrl() throws JSONException {
        // Must come before buildRegproUrl, which reads getData() at the moment it runs.
        putStringData("countryId", "010");
        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    @Override
    public Object processResponse(String jsonText) {
        ArrayList<STOccupation> occupationArrayList = new ArrayList<STOccupation>();
        ArrayList<STOccupation> result = null;

        try {
            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");

            // Read before errcode, so a reply without an occupations array fails as a JSON error
            // even when errcode is non-zero.
            JSONArray occupations = obj.getJSONArray("occupations");
            int errcode = obj.getInt("errcode");
            if (errcode == 0) {
                setAppErrorCode(0);

                for (int i = 0; i < occupations.length(); i++) {
                    STOccupation occ = STOccupation.fromJSON((JSONObject) occupations.get(i));
                    occupationArrayList.add(occ);
                }
                // Assigned only after every element has parsed, so an exception midway leaves
                // result null instead of a partial list. An empty array gives an empty list.
                result = occupationArrayList;
            } else {
                setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqGetOccupations",
                    "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return result;
    }

}
