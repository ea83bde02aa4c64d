/*
 * Sets a new subject on a thread by sending threadId and subject as JSON, and returns the raw
 * server error code.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Change topic of the given thread request
 */
public class NetReqChangeTopic extends NetReqMessages {
    private static final String ACTION = "changeThreadSubject";
    private int mThreadId;
    private String mTopic;

    public NetReqChangeTopic(int threadId, String topic) {
        mThreadId = threadId;
        mTopic = topic;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject json = new JSONObject();
        // A JSONException is only logged, and the URL is still built from whatever fields were
        // put.
        try {
            json.put("threadId", mThreadId);
            // A null topic leaves "subject" out, because put with a null value removes the key.
            json.put("subject", mTopic);
        } catch (JSONException e) {
            EPOCLogger.e("NetReqChangeTopic", "Failed to generate URL", e);
        }
        return buildMsgUrlWithData(ACTION, json);
    }

    @Override
    public Object processResponse(String data) {
        int errorCode = getErrorCode(data);
        return errorCode;
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }

}
