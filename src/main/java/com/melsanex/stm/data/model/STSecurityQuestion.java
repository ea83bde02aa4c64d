/*
 * Holds one security question as a plain bean and converts it to and from a JSON object using the
 * keys securityQuestionId, question, displayOrder and displayFlag. fromJSON and toJSON use the
 * same four keys, so a toJSON result can be read back by fromJSON. The user's answer is set
 * separately and is not part of either JSON form.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class STSecurityQuestion {
    int mSecurityQuestionId;
    String mQuestion;
    String mDisplayOrder;
    String mDisplayFlag;
    /**
     * Set only through setUserAnswer; neither toJSON nor fromJSON reads or writes it.
     */
    String mUserAnswer;

    public int getmSecurityQuestionId() {
        return mSecurityQuestionId;
    }

    public void setmSecurityQuestionId(int mSecurityQuestionId) {
        this.mSecurityQuestionId = mSecurityQuestionId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String mQuestion) {
        this.mQuestion = mQuestion;
    }

    public String getmDisplayOrder() {
        return mDisplayOrder;
    }

    public void setmDisplayOrder(String mDisplayOrder) {
        this.mDisplayOrder = mDisplayOrder;
    }

    public String getmDisplayFlag() {
        return mDisplayFlag;
    }

    public void setmDisplayFlag(String mDisplayFlag) {
        this.mDisplayFlag = mDisplayFlag;
    }

    public String getUserAnswer() {
        return mUserAnswer;
    }

    public void setUserAnswer(String mUserAnswer) {
        this.mUserAnswer = mUserAnswer;
    }

    /**
     * The question text is the whole string form, so a null question makes this return null.
     */
    public String toString() {
        return mQuestion;
    }

    /**
     * Returns null rather than a partial object if any put throws JSONException; callers must
     * check for null.
     */
    public JSONObject toJSON() {
        JSONObject jsonStm = null;
        try {
            jsonStm = new JSONObject();
            jsonStm.put("securityQuestionId", mSecurityQuestionId);
            jsonStm.put("question", mQuestion);
            jsonStm.put("displayOrder", mDisplayOrder);
            jsonStm.put("displayFlag", mDisplayFlag);
        } catch (JSONException e) {
            EPOCLogger.e("STSecurityQuestion", "Error while creating json object in toJSON() !!!", e);
            jsonStm = null;
        }
        return jsonStm;
    }

    /**
     * Never returns null: a null argument gives an empty question with id 0 and null strings. Keys
     * are read in order, so if one is missing the fields read before it stay set, the rest keep
     * their defaults, and the error is only logged.
     */
    public static STSecurityQuestion fromJSON(JSONObject jsonObject) {
        STSecurityQuestion securityQuestion = new STSecurityQuestion();
        try {
            if (jsonObject != null) {
                securityQuestion.setmSecurityQuestionId(jsonObject.getInt("securityQuestionId"));
                securityQuestion.setQuestion(jsonObject.getString("question"));
                securityQuestion.setmDisplayOrder(jsonObject.getString("displayOrder"));
                securityQuestion.setmDisplayFlag(jsonObject.getString("displayFlag"));
            }
        } catch (JSONException e) {
            EPOCLogger.e("STSecurityQuestion", "Error while parsing SecurityQuestion", e);
        }
        return securityQuestion;
    }

}
