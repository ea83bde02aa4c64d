/*
 * Starts a new thread whose message is a photo. makeUrl sends only the participants and the
 * subject, while the segments go to the PhotoUploader base. processResponse reads the new thread
 * id and attachment message id, then updateDraftThread writes them onto the local draft identified
 * by mDraftId and mDraftPhotoId and broadcasts a refresh. On success it also triggers a sync; the
 * request is never retried but is kept across app exit.
 */
package com.melsanex.stm.io.net.messages;

import android.content.Intent;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.util.STMUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the server to create a new message thread with a photo attachment.
 */
public class NetReqCreatePhotoThread extends PhotoUploader {

    private static final String ACTION = "createThreadWithAttachment";
    AsyncHttpResponseHandler responseHandler;
    protected int[] mParticipants;
    protected String mSubject;
    private String mDraftPhotoId;
    private int mDraftId;

    public NetReqCreatePhotoThread(int[] participants, String subject, ArrayList<STMessageSegment> segments, int draftId, String draftPhotoId) {
        super(segments);
        mParticipants = participants;
        mSubject = subject;
        mDraftId = draftId;
        mDraftPhotoId = draftPhotoId;
        // Lets processResponse be reached with null data, which it handles as a network failure.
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
            // A null subject is sent as an empty string, so the key is always present.
            if (mSubject != null) {
                data.put("subject", mSubject);
            } else {
                data.put("subject", "");
            }

            url = buildMsgUrlWithData(ACTION, data);

        } catch (JSONException e) {
            EPOCLogger.e("Couldn't build url");
        }

        return url;
    }

    @Override
    public Object processResponse(String data) {
        // The preset code 1 is overwritten as soon as errcode is read.
        NetReqCreateThread.CreateThreadResult result = new NetReqCreateThread.CreateThreadResult();
        result.setErrorCode(1);
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data).getJSONObject("data");
                int errorCode = json.getInt("errcode");
                result.setErrorCode(errorCode);
                if (errorCode == 0) {
                    // If attachmentMessageId is missing, the JSONException below returns the
                    // result with the thread id set, but the draft is left untouched.
                    int realThreadId = json.getInt("newThreadId");
                    result.setMessageId(realThreadId);
                    int realAttachmentMessageId = json.getInt("attachmentMessageId");
                    updateDraftThread(realThreadId, realAttachmentMessageId);
                    STAppControl control = STAppControl.getInstance();
                    control.performSync(true, false, false);
                    return result;
                } else {
                    // A non-zero server code marks the draft as state 4 and returns null, dropping
                    // the code stored in result.
                    updateDraftThread(-1, -1);
                }
            } catch (JSONException e) {
                // Unlike the other failures, a JSON error returns a result, carrying
                // ERROR_CODE_JSON_FORMAT, and does not touch the draft.
                result.setErrorCode(ERROR_CODE_JSON_FORMAT);
                return result;
            }
        } else {
            updateDraftThread(-1, -1);
            setAppErrorCode(ERROR_CODE_NETWORK);
        }
        return null;
    }

    /**
     * -1 is the failure marker for both ids. A real thread id moves the draft to state 2, and a
     * missing one moves it to state 4. The photo's real id is set only when the attachment id is
     * not -1, and the refresh broadcast goes out unless the database throws.
     */
    private void updateDraftThread(int realThreadId, int realAttachmentMessageId) {
        STDataManager manager = STAppControl.getInstance().getDatabase();
        try {
            if (realThreadId != -1) {
                if (realAttachmentMessageId != -1) {
                    manager.setPhotoRealId(mDraftPhotoId, realAttachmentMessageId);
                }
                manager.updateDraftRealThreadId(mDraftId, realThreadId);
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

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }

}
