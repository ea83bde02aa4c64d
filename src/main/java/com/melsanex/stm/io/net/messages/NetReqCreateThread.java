/*
 * Creates a new message thread from participants, subject and body segments, then links the local
 * draft to the server's thread id. makeUrl serialises the request and processResponse interprets
 * the reply. updateDraftThread sets the draft's real id and state and broadcasts a refresh, and a
 * successful creation also triggers a sync. Subclasses can change the server action by overriding
 * getAction.
 */
package com.melsanex.stm.io.net.messages;

import android.content.Intent;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the server to create a new message thread.
 */
public class NetReqCreateThread extends NetReqMessages {

    private static final String ACTION = "createThread";
    protected int[] mParticipants;
    protected String mSubject;
    protected ArrayList<STMessageSegment> mSegments;
    /**
     * The constructor always overwrites this -1 default.
     */
    protected int mDraftId = -1;

    public NetReqCreateThread(int[] participants, String subject, ArrayList<STMessageSegment> segments, int draftId) {
        mParticipants = participants;
        mSubject = subject;
        mSegments = segments;
        mDraftId = draftId;
        setCanProcessEmptyResponse(true);
    }

    @Override
    public URL makeUrl() throws JSONException {
        URL url = null;

        try {

            JSONObject data = new JSONObject();
            JSONArray participantsData = new JSONArray();
            for (int i = 0; i < mParticipants.length; i++) {
                participantsData.put(mParticipants[i]);
            }

            data.put("participants", participantsData);
            JSONArray body = new JSONArray();
            // Each segment contributes its own JSON object to "body", keeping list order.
            for (int i = 0; i < mSegments.size(); i++) {
                body.put((mSegments.get(i)).getJSONObject());
            }
            data.put("body", body);
            if (mSubject != null) {
                data.put("subject", mSubject);
            } else {
                data.put("subject", "");
            }

            // getAction() is used instead of ACTION so an overriding subclass sends its own action
            // with the same body.
            url = buildMsgUrlWithData(getAction(), data);

        } catch (JSONException e) {
            EPOCLogger.e("Couldn't build url");
        }

        return url;
    }

    @Override
    public Object processResponse(String data) {
        CreateThreadResult result = null;
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data).getJSONObject("data");
                // The server code is mapped to an app code before the success test.
                int errorCode = ErrorCode.Message.toAppCode(json.getInt("errcode"));
                if (errorCode == 0) {
                    CreateThreadResult newResult = new CreateThreadResult();
                    int realId = json.getInt("newThreadId");
                    newResult.setMessageId(realId);
                    newResult.setErrorCode(errorCode);
                    updateDraftThread(realId);
                    STAppControl control = STAppControl.getInstance();
                    control.performSync(true, false, false);
                    setAppErrorCode(0);
                    result = newResult;
                } else {
                    // The draft goes to state 4, and the mapped code becomes the app error code;
                    // the method returns null.
                    updateDraftThread(-1);
                    setAppErrorCode(errorCode);
                }
            } catch (JSONException e) {
                // A JSON failure sets the format error, returns null and leaves the draft
                // unchanged.
                setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            }
        } else {
            updateDraftThread(-1);
            setAppErrorCode(ERROR_CODE_NETWORK);
        }
        return result;
    }

    private void updateDraftThread(int realId) {
        STDataManager manager = STAppControl.getInstance().getDatabase();
        try {
            // -1 means creation failed: the draft moves to state 4 instead of taking a real id and
            // state 2.
            if (realId != -1) {
                manager.updateDraftRealThreadId(mDraftId, realId);
                manager.updateThreadState(mDraftId, 2);
            } else {
                manager.updateThreadState(mDraftId, 4);
            }
            STMUtil.sendBroadcast(new Intent("messageThreadDataRefresh"));
        } catch (EPOCException e) {
            EPOCLogger.e("Failed to update Draft thread with real id");
        }
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    protected String getAction() {
        return ACTION;
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }

    /**
     * Result of a successful create; messageId holds the new thread id.
     */
    public static class CreateThreadResult {
        int errorCode;
        int messageId;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getMessageId() {
            return messageId;
        }

        public void setMessageId(int messageId) {
            this.messageId = messageId;
        }
    }

}
