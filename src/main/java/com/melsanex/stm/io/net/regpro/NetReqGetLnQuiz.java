/*
 * Asks for an identity quiz built from the profile data the user entered. makeUrl sends the
 * profile's JSON and picks the date-of-birth sub-action when the profile has a DOB.
 * processResponse reads the matching quiz object, or on error scans the v2 errors list for known
 * codes. The error code set on the returned STLnQuiz is also stored as the app error code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STLnProfileData;
import com.melsanex.stm.data.model.STLnQuiz;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetLnQuiz extends NetReqRegPro {
    /**
     * These are the values processResponse may put in the quiz's error code in place of the
     * server's errcode.
     */
    public static final int   ERROR_ECOMM_SERVER_ERROR = 100;
    public static final int   ERROR_ECOMM_LN_BAD_DATA  = 101;

    private static final String ACTION     = "userCredential";
    private static final String SUB_ACTION = "getIDQuiz";
    private static final String SUB_ACTION_DOB = "getIDQuizDOB";
    /**
     * Read in both makeUrl and processResponse. Its DOB must not change between the two calls, or
     * the reply key will not match the sub-action.
     */
    private STLnProfileData     mProfile;

    public NetReqGetLnQuiz(STLnProfileData profile) {
        mProfile = profile;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject jsonObject = mProfile.asJSONObject();

        // A profile that cannot produce JSON gives a null URL and only a log entry.
        if (jsonObject == null) {
            EPOCLogger.e("Cannot make url for Quiz");
            return null;
        }
        String subAction = null;
        if (mProfile.getDob() != null) {
            subAction = SUB_ACTION_DOB;
        } else {
            subAction = SUB_ACTION;
        }

        return buildRegproUrlWithData(ACTION, subAction, jsonObject);
    }

    /*
     * { "data": { "errcode" : 0, "errdesc" : "success", "idQuiz": { "uuid" :
     * "somelong uuid", "questions": [ { "questionId": 123456789, "question" :
     * "A question?", "answers" : [ { "answerId" : "someanswerid", "answer" :
     * "answer 1" }, { "answerId" : "someanswerid", "answer" : "answer 2" }, {
     * "answerId" : "someanswerid", "answer" : "answer 3" }, { "answerId" :
     * "someanswerid", "answer" : "answer 4" } ] } ] } } } Or { "data": { "errcode" :
     * -1239130, "errdesc": "Invaliddata\nexpecteddatanotfound", "message" : [ ],
     * "errors":[ { "errcode": "ASE030034", "errdesc":
     * "ENotPersonEmailNotSentMessage" } ] } }
     */
    @Override
    public Object processResponse(String jsonResponse) {
        JSONObject result = null;
        int errorCode = 0;
        int v2ErrorCode = 0;
        STLnQuiz quiz = new STLnQuiz();
        try {
            result = new JSONObject(jsonResponse);
            result = result.getJSONObject("data");
            errorCode = result.getInt("errcode");

            if (errorCode != 0) {
                JSONArray jsonArray = result.getJSONArray("errors");
                // 1 is the fallback when no entry matches, including an empty errors list.
                v2ErrorCode = 1;
                // Scans in order and stops at the first recognised code. Example: codes "X" then
                // "ASE030040" give 101, and codes "ASE030034" then "ASE030006" give 100.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jroot = jsonArray.getJSONObject(i);
                    String errCode = jroot.getString("errcode");

                    if (errCode.equals("ASE030034")) {
                        v2ErrorCode = ERROR_ECOMM_SERVER_ERROR;
                        break;
                    } else if (errCode.equals("ASE030045")
                            || errCode.equals("ASE030040")
                            || errCode.equals("ASE030006")) {
                        v2ErrorCode = ERROR_ECOMM_LN_BAD_DATA;
                        break;
                    }
                } // for

                errorCode = v2ErrorCode;
            } else {
                // Must match the choice made in makeUrl: a DOB request answers under idQuizDOB,
                // otherwise under idQuiz.
                if (mProfile.getDob() != null) {
                    quiz = STLnQuiz.objectFromJSON(result.getJSONObject("idQuizDOB"));
                } else {
                    quiz = STLnQuiz.objectFromJSON(result.getJSONObject("idQuiz"));
                }
            }

            quiz.setErrorCode(errorCode);
        } catch (JSONException jsonException) {
            EPOCLogger.e("NetReqGetLnQuiz", "Json format error while processing response in processResponse()",jsonException);
            // A missing errors array, a missing quiz object or a malformed reply ends here. The
            // quiz returned is then the empty one created at the start, marked
            // ERROR_CODE_JSON_FORMAT.
            quiz.setErrorCode(ERROR_CODE_JSON_FORMAT);
        } catch (EPOCJSONException e) {
            EPOCLogger.e("NetReqGetLnQuiz", "Error while processing response in processResponse()", e);
            quiz.setErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        setAppErrorCode(quiz.getErrorCode());
        return quiz;
    }
}
