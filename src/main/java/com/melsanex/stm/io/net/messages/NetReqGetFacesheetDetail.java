package com.melsanex.stm.io.net.messages;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send message to STM server to get detailed facesheet information for a given
 * message id.
 *
 */
public class NetReqGetFacesheetDetail extends NetReqMessages {

    /** The Constant JSON_FACESHEET. */
    private static final String JSON_FACESHEET = "facesheet";

    /** The Constant JSON_VERSION. */
    private static final String JSON_VERSION = "outputVersion";

    /** The Constant JSON_ACTION. */
    private static final String JSON_ACTION = "getFacesheetDetail";

    /** The Constant JSON_MSGID. */
    private static final String JSON_MSGID = "messageId";

    /** The m message id. */
    private int mMessageId;

    /** The m output ver. */
    private int mOutputVer;

    /**
     * Instantiates a new net req get facesheet detail.
     *
     * @param messageId
     *            the message id
     * @param outputVer
     *            the output version
     */
    public NetReqGetFacesheetDetail(int messageId, int outputVer) {
        mMessageId = messageId;
        mOutputVer = outputVer;
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
     */

    @Override
    public URL makeUrl() throws JSONException {
        // Both keys must be in the request data before buildMsgUrl builds the URL.
        putIntData(JSON_MSGID, mMessageId);
        putIntData(JSON_VERSION, mOutputVer);
        return buildMsgUrl(JSON_ACTION);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melsanex.stm.io.net.messages.NetReqMessages#processResponse(java
     * .lang.String)
     */

    @Override
    public Object processResponse(String response) {
        // Returns the facesheet object only when errcode is 0. Otherwise it returns null and
        // records a code.
        JSONObject facesheet = null;
        int error;
        JSONObject jsonObject;
        try {
            if (response != null) {
                jsonObject = new JSONObject(response).getJSONObject("data");
                error = jsonObject.getInt("errcode");
                if (error == 0)
                    facesheet = jsonObject.getJSONObject(JSON_FACESHEET);
            } else {
                // A null response is recorded as app error code 1.
                error = 1;
            }
        } catch (JSONException e) {
            // Any parse failure, such as a missing data, errcode or facesheet key, records 63 and
            // returns null.
            error = ERROR_CODE_JSON_FORMAT;
        }
        // The code is set on every path, so callers must read it alongside the result.
        setAppErrorCode(error);
        return facesheet;
    }

}
