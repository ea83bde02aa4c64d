/*
 * Deletes one quick-text entry by id and reports the mapped server error code.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;

/**
 * Delete quick text request
 */
public class NetReqDeleteQuickText extends NetReqMessages {

    private static final String ACTION = "deleteQuickText";
    public static final String QT_ID = "quickTextId";
    private int mId = -1;

    public NetReqDeleteQuickText(int qtId) {
        mId = qtId;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // The id is put into the request data before the URL is built.
        putIntData(QT_ID, mId);
        return buildMsgUrl(ACTION);
    }

    @Override
    public Object processResponse(String data) {
        int errorCode = ErrorCode.Message.toAppCode(getErrorCode(data));

        // The mapped code is always stored, so a success clears any earlier app error code;
        // success returns Integer 0, failure null.
        setAppErrorCode(errorCode);
        if (errorCode != 0) {
            return null;
        }

        return new Integer(errorCode);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
