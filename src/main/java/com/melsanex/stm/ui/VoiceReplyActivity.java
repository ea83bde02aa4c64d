/*
 * Sends a notification voice reply without showing any UI. onCreate takes the spoken text from the
 * RemoteInput results and the thread id from the extras, starts the reply request and finishes at
 * once, so the response callbacks run after the activity has closed. The text becomes one draft
 * text segment, and a successful send starts a sync.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqReply;

import java.util.ArrayList;

public class VoiceReplyActivity extends STBaseFragmentActivity {

    /**
     * -1 means no thread, and sendReply then skips sending.
     */
    int threadId = -1;
    /**
     * Given to NetReqReply as the draft id; it stays -1 unless saveDraft has stored a draft.
     */
    int mDraftMessageId = -1;
    private ArrayList<STMessageSegment> segs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String voiceText = getVoiceText(getIntent());
        // A missing "threadId" extra reads as 0, not -1, so the check in sendReply only stops an
        // explicit -1.
        threadId = getIntent().getExtras().getInt("threadId");
        sendReply(threadId, voiceText);
        finish();
    }

    /**
     * Get the voiceText from the RemoteInput
     */
    private String getVoiceText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (remoteInput != null) {
            // The key must match the RemoteInput result key of the notification action, or
            // getCharSequence has no value to return.
            return remoteInput.getCharSequence("atext_voice_reply").toString();
        }
        // With no results the text is null and generateSegments returns an empty list, but the
        // reply is still sent.
        return null;
    }

    /**
     * Send the reply if the thread is available
     */
    private void sendReply(int threadId, String voiceText) {
        if (threadId != -1) {
            segs = generateSegments(voiceText);
            sendMessageAsync();
        }
    }


    /**
     * Save the voice reply to the drafts table
     */
    private void saveDraft() {
        STDataManager db = STAppControl.getInstance().getDatabase();

        int draftMessageId;
        try {
            draftMessageId = db.createDraftReply(threadId, -1, segs, 1,
                    -1);
        } catch (EPOCException e) {
            EPOCLogger.e("VoiceReplyActivity", "Failed to save reply to drafts", e);
            // A failed save leaves the same -1 id as a draft that was never saved.
            draftMessageId = -1;
        }

        mDraftMessageId = draftMessageId;
        EPOCLogger.e("Saved draft: draftMsgId=" + mDraftMessageId);
    }

    public ArrayList<STMessageSegment> generateSegments(String string) {
        ArrayList<STMessageSegment> segments = new ArrayList<STMessageSegment>();

        // Add a new segment for the message text
        if (string != null && string.length() != 0) {
            STMessageSegment textSegment = new STMessageSegment();
            textSegment.setIsDraft(true);
            textSegment.setFragmentType("text");
            textSegment.setFragmentText(string);
            segments.add(textSegment);
        }

        return segments;
    }


    /**
     * Send the reply asynchronously
     */
    private void sendMessageAsync() {
        new NetReqReply(threadId, segs, mDraftMessageId)
                .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                    @Override
                    public void onSuccess(NetworkRequest request, Object result) {
                        STAppControl.getInstance().performSync(true, false, false);
                    }

                    @Override
                    public boolean onError(NetworkRequest request, STError error) {
                        // Errors go to the base activity's handleError, whose result is returned
                        // to the request.
                        return handleError(error, request);
                    }
                })
                .send();
    }
}
