/*
 * Deletes and unsubscribes several threads in one request, built from a map of thread ids to last
 * message ids; processResponse returns the server error code boxed.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes and unsubscribes the given threads, sending each thread id with its last message id.
 */
public class NetReqDeleteThreads extends NetReqMessages {
    private static final String ACTION = "deleteAndUnsubscribeThreads";
    private HashMap<Integer, Integer> mIds = new HashMap();

    private HashMap<Integer, Integer> threadAndLastMessageIds;

    public NetReqDeleteThreads(HashMap<Integer, Integer> threadAndLastMessageIds) {
        this.threadAndLastMessageIds = threadAndLastMessageIds;
    }

    @Override
    public URL makeUrl() throws JSONException {

        URL url = null;
        try {
            JSONObject data = new JSONObject();
            JSONArray threadsData = new JSONArray();
            // HashMap iteration order is unspecified, so the array order can vary; {5 → 120} gives
            // {"threads":[{"threadId":5,"lastMessageId":120}]}.
            for (Map.Entry<Integer, Integer> idValue : threadAndLastMessageIds.entrySet()) {
                JSONObject threadIdLastMessageId = new JSONObject();
                threadIdLastMessageId.put("threadId", idValue.getKey());
                threadIdLastMessageId.put("lastMessageId", idValue.getValue());
                threadsData.put(threadIdLastMessageId);
            }

            data.put("threads", threadsData);
            url = buildMsgUrlWithData(ACTION, data);
        } catch (JSONException e) {
            // On a JSON failure the method returns null instead of a URL.
            EPOCLogger.e("Failed to make JSON for deleteAndUnsubscribeThreads", e);
        }
        return url;
    }

    @Override
    public Object processResponse(String data) {
        return getErrorCode(data);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
