/*
 * Searches physician NPI records either by NPI or by first name, last name and zip, depending on
 * which constructor set the fields. makeUrl and processResponse both branch on mNpi. An NPI search
 * reads the reply's response as a single object, a name search reads it as an array, and both
 * return a list of STNpiHolder. For errors, errcode 6 maps the first server error string and other
 * non-zero codes map the numeric code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STNpiHolder;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqNpiSearch extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION_NPI = "searchPhysicianNpi";
    private static final String SUB_ACTION_INFO = "searchPhysicianInfo";

    private String mFirstName;
    private String mLastName;
    private String mZip;

    /**
     * Non-null only when the NPI constructor was used; it selects the search mode in both makeUrl
     * and processResponse.
     */
    private String mNpi;

    /* If we are searching by the full name then use this constructor */
    public NetReqNpiSearch(String firstName, String lastName, String zip) {
        mFirstName = firstName;
        mLastName = lastName;
        mZip = zip;
    }

    /* If we are searching by the NPI then use this specific constructor */
    public NetReqNpiSearch(String npi) {
        mNpi = npi;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // A null mNpi selects the name search even when the name fields are also null.
        if (mNpi != null) {
            putStringData("npi", mNpi);
            return buildRegproUrl(ACTION, SUB_ACTION_NPI);
        } else {
            putStringData("firstName", mFirstName);
            putStringData("lastName", mLastName);
            putStringData("zip", mZip);
            return buildRegproUrl(ACTION, SUB_ACTION_INFO);
        }
    }

    @Override
    public Object processResponse(String jsonText) {
        ArrayList<STNpiHolder> npiArrayList = new ArrayList<STNpiHolder>();
        ArrayList<STNpiHolder> result = null;

        try {
            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");
            int errcode = obj.getInt("errcode");

            if (errcode == 0) {
                setAppErrorCode(0);
                if (mNpi != null) {
                    // Wrapped in a one-element list so both modes return the same type.
                    STNpiHolder npi = STNpiHolder.objectFromJSON(obj.getJSONObject("response"));
                    npiArrayList.add(npi);
                } else {
                    JSONArray np = obj.getJSONArray("response");

                    for (int i = 0; i < np.length(); i++) {
                        STNpiHolder npi = STNpiHolder.objectFromJSON((JSONObject) np.get(i));
                        npiArrayList.add(npi);
                    }
                }
                // result stays null on every non-zero errcode and on a parse failure; an empty
                // response array gives an empty list.
                result = npiArrayList;
            } else if (errcode == 6) {
                ArrayList<String> errors = getErrors(jsonText);
                if (errors != null && !errors.isEmpty()) {
                    setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
                }
            } else {
                // Maps the numeric errcode through the int overload of toAppCode, unlike the
                // errcode 6 branch, which maps the server's error string.
                setAppErrorCode(ErrorCode.RegPro.toAppCode(errcode));
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqNpiSearch",
                    "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return result;
    }
}
