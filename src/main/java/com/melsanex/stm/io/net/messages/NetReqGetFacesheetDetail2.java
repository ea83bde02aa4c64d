package com.melsanex.stm.io.net.messages;

import java.net.URL;

import org.json.JSONException;

/**
 * Get the facesheet detail using output version 2. The response itself is not
 * parsed by this request.
 *
 */
public class NetReqGetFacesheetDetail2 extends NetReqMessages {

    /** The m message id. */
    private int mMessageId;

    /** The Constant JSON_ACTION. */
    private static final String JSON_ACTION = "getFacesheetDetail"; //$NON-NLS-1$

    /** The Constant JSON_MSGID. */
    private static final String JSON_MSGID = "messageId"; //$NON-NLS-1$

    /** The Constant JSON_VERSION. */
    private static final String JSON_VERSION = "outputVersion"; //$NON-NLS-1$

    /**
     * Instantiates a new net req get facesheet detail2.
     *
     * @param messageId
     *            the message id
     */
    public NetReqGetFacesheetDetail2(int messageId) {
        mMessageId = messageId;
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
     */

    @Override
    public URL makeUrl() throws JSONException {
        putIntData(JSON_MSGID, mMessageId);
        // The output version is fixed at 2, unlike NetReqGetFacesheetDetail, where the caller
        // chooses it.
        putIntData(JSON_VERSION, 2);
        return buildMsgUrl(JSON_ACTION);
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#processResponse(java.lang.String)
     */

    @Override
    public Object processResponse(String response) {
        // Always returns null and sets no app error code, so nothing from the response reaches the
        // caller.
        return null;
    }

}
