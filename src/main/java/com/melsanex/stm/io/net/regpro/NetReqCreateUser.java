/*
 * Builds the request that creates an account. makeUrl names the useraccount/createuser action,
 * getPostData turns the UserInfo given to the constructor into a JSON body, and processResponse
 * turns the server's reply into a CreateUserResponse. getPostData reads UserInfo's private fields
 * directly, which Java allows because UserInfo is nested in this class.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new user account. The account data travels in the POST body, so the password stays
 * out of the URL.
 */
public class NetReqCreateUser extends NetReqRegPro {

    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "createuser";

    /**
     * The form data of a new account.
     */
    public static class UserInfo {
        private int mCountryId;
        private String mFirstName;
        private String mLastName;
        private String mPassword;
        private String mConfirmPassword;
        private int mOccupationId;
        private int mSpecialtyId;
        private String mZip;
        private String mEmail;

        /**
         * Values are stored as given. Nothing here checks that password and confirmPassword match;
         * the body sends both.
         */
        public UserInfo(int countryId, String firstName, String lastName, String password,
                String confirmPassword, int occupationId, int specialtyId, String zip, String email) {
            mCountryId = countryId;
            mFirstName = firstName;
            mLastName = lastName;
            mPassword = password;
            mConfirmPassword = confirmPassword;
            mOccupationId = occupationId;
            mSpecialtyId = specialtyId;
            mZip = zip;
            mEmail = email;
        }

        public String getEmail() {
            return mEmail;
        }
    }

    /**
     * The server's errcode, with the "errors" codes (e.g. "ASE030002") when it is not 0.
     */
    public static class CreateUserResponse {
        /**
         * Set only by processResponse. mErrors stays null when mErrcode is 0.
         */
        private int mErrcode;
        private ArrayList<String> mErrors;

        public int getErrcode() {
            return mErrcode;
        }

        public ArrayList<String> getErrors() {
            return mErrors;
        }
    }

    private UserInfo mInfo;

    public NetReqCreateUser(UserInfo info) {
        mInfo = info;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // No account data is passed for the URL; every field goes in the POST body built by
        // getPostData.
        return buildRegproUrlWithData(ACTION, SUB_ACTION, null);
    }

    @Override
    public String getPostData() {
        // The keys are the server's field names; for example, the specialty goes as
        // primarySpecialtyId and the zip as practiceZip.
        JSONObject request = new JSONObject();
        try {
            request.put("email", mInfo.mEmail);
            request.put("password", mInfo.mPassword);
            request.put("confirmPassword", mInfo.mConfirmPassword);
            request.put("firstName", mInfo.mFirstName);
            request.put("lastName", mInfo.mLastName);
            request.put("countryId", mInfo.mCountryId);
            request.put("occupationId", mInfo.mOccupationId);
            request.put("primarySpecialtyId", mInfo.mSpecialtyId);
            request.put("practiceZip", mInfo.mZip);
        } catch (JSONException je) {
            // If a put throws, the error is logged and the fields put before it are still sent.
            EPOCLogger.e("NetReqCreateUser", "Error while creating json object in getPostData()", je);
        }
        return request.toString();
    }

    /**
     * A reply that cannot be parsed sets code 63 and returns null; any parsed reply, success or
     * not, comes back as a CreateUserResponse.
     */
    @Override
    public Object processResponse(String jsonResponse) {
        // The format check comes first, so a malformed reply never becomes a CreateUserResponse
        // with a meaningless errcode.
        int errcode = getErrorCode(jsonResponse);
        if (errcode == ERROR_CODE_JSON_FORMAT) {
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            return null;
        }
        CreateUserResponse response = new CreateUserResponse();
        response.mErrcode = errcode;
        // Only a failing errcode carries the error list; errcode 0 leaves getErrors() null, so
        // callers read the code before the list.
        if (errcode != 0) {
            response.mErrors = getErrors(jsonResponse);
        }
        return response;
    }
}
