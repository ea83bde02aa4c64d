/*
 * Fetches the result of an identity quiz from the userCredential/getIDQuizResult service and turns
 * the reply into an LnVerificationInfo. makeUrl sends the quiz's JSON response as the URL's data
 * value. processResponse reads data.errcode, and reads the idQuizResult fields only when that code
 * is zero. A JSON parse failure yields null and the JSON-format app error code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STLnQuiz;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetLnVerification extends NetReqRegPro {
    private static final String ACTION = "userCredential";
    private static final String SUB_ACTION = "getIDQuizResult";
    private STLnQuiz mQuiz;

    public NetReqGetLnVerification(STLnQuiz quiz) {
        mQuiz = quiz;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // Stays null if building the URL throws. The exception is logged and swallowed here, so
        // callers get a null URL rather than an exception.
        URL url = null;
        try {
            url = buildRegproUrlWithData(ACTION, SUB_ACTION, mQuiz.getJSONResponse());
        } catch (Exception e) {
            EPOCLogger.e("NetReqGetLnVerification", "Failed to build url for post quiz", e);
        }
        return url;
    }

    @Override
    public Object processResponse(String jsonText) {
        /* What's the error code */
        int errorCode = -1;

        /* Parse the response into a JSON Object */
        JSONObject rootNode = null;
        // Created before parsing, so a non-zero errcode still returns an object that carries that
        // code, with default values of passed false and zero attempts.
        LnVerificationInfo info = new LnVerificationInfo();
        try {
            /* Fetch the root node */
            rootNode = new JSONObject(jsonText);

            /* Fetch out the "data" from root */
            JSONObject dataObject = rootNode.getJSONObject("data");

            /* Fetch errcode from data */
            errorCode = dataObject.getInt("errcode");
            // Stored for every reply that parses, failures included, so callers can read the
            // server code through getError.
            info.setError(errorCode);

            /* Set the error code */
            if (errorCode == 0) {
                // Only the success path sets the app error code; a non-zero errcode leaves it
                // untouched.
                setAppErrorCode(0);

                JSONObject jsonQuizResult = dataObject.getJSONObject("idQuizResult");
                // If any of these three keys is missing or has the wrong type, a JSONException
                // discards the whole info object, not just this field.
                info.setPassed(jsonQuizResult.getBoolean("verified"));
                info.setFailedAttempts(jsonQuizResult.getInt("numOfFailedAttempts"));
                info.setMaxFailedAttempts(jsonQuizResult.getInt("maxNumOfAttempts"));
            }
        } catch (JSONException e) {

            EPOCLogger.e("NetReqGetLnVerification",
                    "Error while processing response in processResponse()", e);
            info = null;
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return info;
    }

    /**
     * Plain holder filled by processResponse. For example, errcode 0 with verified false,
     * numOfFailedAttempts 2 and maxNumOfAttempts 3 gives isPassed false, getFailedAttempts 2,
     * getMaxFailedAttempts 3 and getError 0.
     */
    public static class LnVerificationInfo {
        private boolean isPassed;
        private int mFailedAttempts;
        private int mMaxFailedAttempts;
        private int mError;

        public boolean isPassed() {
            return isPassed;
        }

        public void setPassed(boolean passed) {
            isPassed = passed;
        }

        public int getFailedAttempts() {
            return mFailedAttempts;
        }

        public void setFailedAttempts(int failedAttempts) {
            mFailedAttempts = failedAttempts;
        }

        public int getMaxFailedAttempts() {
            return mMaxFailedAttempts;
        }

        public void setMaxFailedAttempts(int maxFailedAttempts) {
            mMaxFailedAttempts = maxFailedAttempts;
        }

        public int getError() {
            return mError;
        }

        public void setError(int error) {
            mError = error;
        }
    }


}
