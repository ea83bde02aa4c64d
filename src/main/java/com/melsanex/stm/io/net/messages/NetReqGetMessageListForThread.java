/*
 * Fetches one page of messages in a thread and turns each JSON entry into a Message. makeUrl puts
 * the page number, thread id and a fixed page size into the URL. processResponse checks the server
 * code and hands the data object to processThreadList. Failures at any stage give an empty list,
 * never null.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.Message;
import com.melsanex.stm.data.prefs.STPreferences;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetMessageListForThread extends NetReqMessages {

    private final String ACTION = "getMessageListForThread";

    private final String THREAD_ID = "threadId";
    private final String PAGE_NO = "pageNumber";
    private final String PAGE_SIZE = "pageSize";


    private final int threadId;
    private final int pageNumber;


    public NetReqGetMessageListForThread(int pageNumber, int threadId) {
        this.pageNumber = pageNumber;
        this.threadId = threadId;
    }

    /* (non-Javadoc)
	 * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
	 */
    @Override
    public URL makeUrl() throws JSONException {
        URL url = null;
        try {
            // Parameters go on the URL builder, not through putIntData. Page size is always 100,
            // so page n covers the n-th block of 100 messages as the server numbers pages.
            EPOCURLBuilder builder = URLBuilderWithAction(ACTION);

            builder.setValue(pageNumber, PAGE_NO);
            builder.setValue(threadId, THREAD_ID);
            builder.setValue(100, PAGE_SIZE);
            url = builder.url();
        } catch (EPOCException e) {
            // On a builder failure null is returned, and only the class name is logged.
            EPOCLogger.e(this.getClass().getName() + ": Cannot build url");
        }

        return url;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melsanex.stm.io.net.messages.NetReqMessages#processResponse(java.
     * lang.String)
     */

    @Override
    public Object processResponse(String response) {
        // An empty list is returned when JSON parsing fails or toAppCode maps the server errcode
        // to anything but 0.
        ArrayList toRet = new ArrayList();

        try {
            JSONObject data = new JSONObject(response)
                    .getJSONObject("data");

            int errCode = data.getInt("errcode");
            // just return an empty list in error cases or non-OK codes
            if (toAppCode(errCode) == 0) {
                toRet = processThreadList(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // return empty list
        }

        return toRet;
    }

    private ArrayList processThreadList(JSONObject data) {
        ArrayList toRet = new ArrayList();
        STPreferences preferenceManager = new STPreferences();
        try {
            // A missing "messages" array gives an empty list.
            JSONArray listObj = data.optJSONArray("messages");
            int msgListLength = 0;
            if(listObj != null){
                msgListLength = listObj.length();
            }

            if(msgListLength != 0){
                for(int i = 0; i < msgListLength; ++i){
                    JSONObject obj = listObj.getJSONObject(i);
                    // Each Message takes this request's threadId. A JSONException mid-loop returns
                    // the messages built so far.
                    toRet.add(Message.objectFromJSONObject(threadId, obj));
                }
            }
        } catch (JSONException | EPOCJSONException e) {
            e.printStackTrace();
        }

        return toRet;
    }

}
