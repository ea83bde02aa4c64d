/*
 * Sends the current user's email, a verification code and a welcome-email flag to the account
 * service, and on success returns the email and token echoed in the validateEmailVerifyCode
 * object. makeUrl must run while a current user is set, since it reads the email at that point.
 * processResponse returns null on every failure and leaves the reason in the app error code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetReq to validate email verification code
 */
public class NetReqValidateEmailVerificationCode extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "validateEmailVerifyCode";

    private String mCode;
    private boolean shouldSendEmail;

    /**
     * Constructor with the verification code and whether to send the welcome email.
     */
    public NetReqValidateEmailVerificationCode(String code, boolean shouldSendWelcomeEmail) {
        mCode = code;
        shouldSendEmail = shouldSendWelcomeEmail;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
     */
    @Override
    public URL makeUrl() throws JSONException {
        putStringData("email", STUser.getCurrentUser().getemail());
        putStringData("verificationCode", mCode);
        // The flag is sent as the text "true" or "false".
        putStringData("sendWelcomeEmail", String.valueOf(shouldSendEmail));

        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#processResponse(java. lang.String)
     */
    @Override
    public Object processResponse(String content) {

        int errorCode = 0;
        Response toReturn = null;

        try {
            JSONObject jObj = new JSONObject(content);
            JSONObject data = jObj.getJSONObject("data");

            errorCode = data.getInt("errcode");
            if (errorCode == 0) {
                // Set before the payload is read; if the validateEmailVerifyCode object, its email
                // or its token is missing, the catch below replaces this with
                // ERROR_CODE_JSON_FORMAT and null is returned.
                setAppErrorCode(0);
                JSONObject jsonResponse = data.getJSONObject("validateEmailVerifyCode");
                toReturn = new Response();
                toReturn.email = jsonResponse.getString("email");
                toReturn.token = jsonResponse.getString("token");
            } else {
                // A listed error string takes priority over the numeric errcode; errcode itself is
                // mapped only when the errors list is null or empty.
                ArrayList<String> errors = getErrors(content);
                if (errors != null && !errors.isEmpty()) {
                    int error = ErrorCode.RegPro.toAppCode(errors.get(0));
                    setAppErrorCode(error);
                } else {
                    setAppErrorCode(ErrorCode.RegPro.toAppCode(errorCode));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqValidateEmailVerificationCode",
                    "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return toReturn;
    }

    public class Response {
        public String email;
        public String token;
    }
}
