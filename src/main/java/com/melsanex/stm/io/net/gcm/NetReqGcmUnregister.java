/*
 * Unregisters the device from push notifications; the request adds no fields of its own beyond
 * what getData() already holds.
 */
package com.melsanex.stm.io.net.gcm;

import java.net.URL;

import org.json.JSONException;
import com.melsanex.stm.ui.error.ErrorCode;

public class NetReqGcmUnregister extends NetReqGcm {

    private static final String ACTION = "unregister";

    @Override
    public URL makeUrl() throws JSONException {
        return buildGcmUrl(ACTION);
    }

    @Override
    public Object processResponse(String data) {
        int errorCode = getErrorCode(data);

        // Success returns Integer 0; any other code records a general server error and returns
        // null.
        if (errorCode == 0) {
            return new Integer(errorCode);
        } else {
            setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);
            return null;
        }
    }

}
