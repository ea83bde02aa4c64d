/*
 * Adds users to an existing message thread, given either raw user ids or colleagues whose user ids
 * are copied in list order. makeUrl sends them as a JSON body, processResponse returns the server
 * error code boxed, and the request is kept across app exit.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.stm.data.model.STColleague;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqAddParticipantsToThread extends NetReqMessages {

    private static final String ACTION = "addParticipantsToThread";
    // Thread ID.
    int mThreadId;
    // colleague IDs.
    int[] mIds;

    public NetReqAddParticipantsToThread(int threadId, int[] userId) {
        mThreadId = threadId;
        mIds = userId;

    }

    public NetReqAddParticipantsToThread(int threadId, ArrayList<STColleague> colleagues) {
        mThreadId = threadId;
        // For a null or empty list, mIds is left unassigned.
        if (colleagues != null && !colleagues.isEmpty()) {
            mIds = new int[colleagues.size()];
            int i = 0;
            for (STColleague colleague : colleagues) {
                mIds[i++] = colleague.getUserId();
            }
        }
    }

    @Override
    public URL makeUrl() throws JSONException {
        // threadId is sent as a string, e.g. thread 42 with ids {7, 9} gives
        // {"participants":[7,9],"threadId":"42"}.
        JSONObject data = new JSONObject();
        JSONArray participantsData = new JSONArray();
        for (int i = 0; i < mIds.length; i++) {
            participantsData.put(mIds[i]);
        }

        data.put("participants", participantsData);
        data.put("threadId", String.valueOf(mThreadId));

        return buildMsgUrlWithData(ACTION, data);
    }

    @Override
    public Object processResponse(String data) {
        int errorCode = getErrorCode(data);

        // The raw server code is returned without mapping, and no app error code is set.
        return errorCode;
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
