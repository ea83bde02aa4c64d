/*
 * Asks for an identity quiz built from what the server already knows about an account, identified
 * by an email and token sent as request data. processResponse reads the idQuizFromKnownInfo object
 * on success. On error it reduces the v2 errors list to one app-level code. The code is set on the
 * returned STLnQuiz and stored as the app error code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STLnQuiz;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetLnQuizFromKnownInfo extends NetReqRegPro {
    /**
     * Same values as in NetReqGetLnQuiz, but here ASE030045 and ASE030062 map to
     * ERROR_ECOMM_LN_BAD_DATA.
     */
    public static final int   ERROR_ECOMM_SERVER_ERROR = 100;
    public static final int   ERROR_ECOMM_LN_BAD_DATA  = 101;
    
    private static final String ACTION = "userCredential";
    private static final String SUB_ACTION = "getIDQuizFromKnownInfo";
    private String mEmail;
    private String mToken;
    
    
    public NetReqGetLnQuizFromKnownInfo(String email, String token) {
        this.mEmail = email;
        this.mToken = token;
    }
    @Override
    public URL makeUrl() throws JSONException {
        // Email and token must be in the request data before buildRegproUrl runs, so they are put
        // first.
        putStringData("email", this.mEmail);
        putStringData("token", this.mToken);
        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    
    /*
     1) When you see success:
     "data":
     {
     "errcode" : 0,
     "errdesc" : "success",
     "idQuizFromKnownInfo":
     {
     "uuid" : "somelong uuid",
     "questions": [
     {
     "questionId": 123456789,
     "question" : "A question?",
     "answers" :
     [
     {
     "answerId" : "someanswerid",
     "answer" : "answer 1"
     },
     {
     ...
     }
     ]
     }
     ],
     ...
     }
     }
     
     2) When you see the error response
     "data":
     {
     "errcode": a regpro error code,
     "errdesc":  Regpro error
     "message": [ array of Only regpro error messages],
     "errors":[array of v2 error code and error description only]
     }
     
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
                // 1 is the fallback when no listed code appears, for example an empty errors
                // array.
                v2ErrorCode = 1;
                // The first recognised code wins. Codes "ASE030062" then "ASE030034" give 101,
                // because the loop breaks at the first match.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jroot = jsonArray.getJSONObject(i);
                    String errCode = jroot.getString("errcode");

                    if (errCode.equals("ASE030034")) {
                        v2ErrorCode = ERROR_ECOMM_SERVER_ERROR;
                        break;
                    } else if (errCode.equals("ASE030045") || errCode.equals("ASE030062")) {
                        v2ErrorCode = ERROR_ECOMM_LN_BAD_DATA;
                        break;
                    }
                } // for

                errorCode = v2ErrorCode;
            } else {
                // If a success reply lacks this object or STLnQuiz cannot parse it, the fresh quiz
                // from the start is kept and marked ERROR_CODE_JSON_FORMAT.
                quiz = STLnQuiz.objectFromJSON(result.getJSONObject("idQuizFromKnownInfo"));
            }

            quiz.setErrorCode(errorCode);
        } catch (JSONException jsonException) {
            EPOCLogger.e("NetReqGetLnQuizFromKnownInfo", "Json format error while processing response in processResponse()",
                    jsonException);
            quiz.setErrorCode(ERROR_CODE_JSON_FORMAT);
        } catch (EPOCJSONException e) {
            EPOCLogger.e("NetReqGetLnQuizFromKnownInfo", "Error while processing response in processResponse()", e);
            quiz.setErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        // The code is stored on every path, so a success stores 0.
        setAppErrorCode(quiz.getErrorCode());
        return quiz;
    }

   
}
