/*
 * Adds a quick-text entry on the server and, on success, refreshes the local quick-text store.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;

/**
 * Add quick text request
 */
public class NetReqAddQuickText extends NetReqMessages {

    private static final String ACTION = "addQuickText";
    public static final String TEXT = "text";
    private String mText;

    public NetReqAddQuickText(String text) {
        mText = text;
    }

    @Override
    public URL makeUrl() throws JSONException {
        putStringData(TEXT, mText);
        return buildMsgUrl(ACTION);
    }

    @Override
    public Object processResponse(String data) {
        // The server code is mapped to an app code and always stored, so a success also overwrites
        // any earlier app error code.
        int errorCode = ErrorCode.Message.toAppCode(getErrorCode(data));

        setAppErrorCode(errorCode);
        if (errorCode != 0) {
            return null;
        }

        // Runs only after a zero code; it resyncs local quick texts so the new entry appears.
        STAppControl control = STAppControl.getInstance();
        control.getReplyDatabase().syncQuickText();

        return new Integer(errorCode);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
