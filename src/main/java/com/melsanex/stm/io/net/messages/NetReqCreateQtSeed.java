/*
 * Asks the server to create the default quick-text list; it takes no parameters.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;

/**
 * Create seed Quick Text list request.
 */
public class NetReqCreateQtSeed extends NetReqMessages {

    private static final String ACTION = "createQuickTextSeedList";

    @Override
    public URL makeUrl() throws JSONException {
        return buildMsgUrl(ACTION);
    }

    @Override
    public Object processResponse(String data) {
        int errorCode = getErrorCode(data);

        // Only a non-zero code is mapped and stored as the app error code; on success the earlier
        // app error code is left as it was and Integer 0 is returned.
        if (errorCode != 0) {
            int appErrorCode = ErrorCode.Message.toAppCode(errorCode);
            setAppErrorCode(appErrorCode);
            return null;
        }

        return new Integer(errorCode);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
