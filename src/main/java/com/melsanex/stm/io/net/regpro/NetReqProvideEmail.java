/*
 * Changes the current user's email through useraccount/changeEmail. makeUrl sets no data value;
 * the details travel in the body from getPostData, which combines the current user's username and
 * token with the new email and password given to the constructor. processResponse returns the raw
 * reply text on success and null otherwise. On failure it maps the first server error, or the
 * numeric errcode when no errors are listed.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqProvideEmail extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "changeEmail";

    String mAthenaPassword;
    String mNewEmail;

    public NetReqProvideEmail(String athenaPassword, String newEmail) {
        mAthenaPassword = athenaPassword;
        mNewEmail = newEmail;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // Null data means no data value is added to the URL, so the request's content comes only
        // from getPostData.
        return buildRegproUrlWithData(ACTION, SUB_ACTION, null);
    }

    @Override
    public Object processResponse(String jsonText) {
        Integer errorCode = 0;
        String result = null;

        try {

            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");
            int errcode = obj.getInt("errcode");
            if (errcode == 0) {
                errorCode = 0;
                // The whole reply text is returned, not just its data object.
                result = jsonText;

            } else {
                ArrayList<String> errors = getErrors(jsonText);
                if (errors != null && !errors.isEmpty()) {
                    setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
                } else {
                    setAppErrorCode(ErrorCode.RegPro.toAppCode(errcode));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqProvideEmail",
                    "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return result;
    }

    @Override
    public String getPostData() {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            // The current user's username is sent under the email key; the new address goes under
            // newEmail.
            jsonObj.put("email", STUser.getCurrentUser().getusername());
            jsonObj.put("newEmail", mNewEmail);
            jsonObj.put("token", STUser.getCurrentUser().gettoken());
            jsonObj.put("athenaPassword", mAthenaPassword);
        } catch (JSONException ex) {
            EPOCLogger.e("NetReqProvideEmail", "Error while creating json object in getPostData()",
                    ex);
        }

        // jsonObj is assigned before any put, so if a put throws, the partly filled object is
        // still returned as text.
        return jsonObj != null ? jsonObj.toString() : null;
    }

}
