/*
 * Base for push-registration requests: it points them at the base url chosen by STMUtil.getUrl(3)
 * and builds their URLs. buildGcmUrl passes the subclass's accumulated getData() JSON into
 * buildGcmUrlWithData, which adds the notification fields and that JSON to the builder for the
 * given action.
 */
package com.melsanex.stm.io.net.gcm;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONObject;

public abstract class NetReqGcm extends NetworkRequest {

    public static final String SOURCE_APP_SOFT_LAUNCH = "2";
    private static final String NOTIFICATION_TYPE = "notificationType";
    private static final String NOTIFICATION_SOURCE_APPLICATION = "notificationSourceApplication";
    private static final String DATA = "data";

    @Override
    protected String getBaseUrlString() {
        return STMUtil.getUrl(3);
    }

    protected URL buildGcmUrlWithData(String action, JSONObject data) {
        URL url = null;

        EPOCURLBuilder builder;
        try {
            builder = URLBuilderWithAction(action);
            // setValue takes the value first and the key second; both notification fields get the
            // SOURCE_APP_SOFT_LAUNCH value.
            builder.setValue(SOURCE_APP_SOFT_LAUNCH, NOTIFICATION_TYPE);
            builder.setValue(SOURCE_APP_SOFT_LAUNCH, NOTIFICATION_SOURCE_APPLICATION);
            // The "data" field is added only when there is a JSON payload.
            if (data != null) {
                builder.setValue(data.toString(), DATA);
            }
            url = builder.url();
        } catch (EPOCException e) {
            EPOCLogger.e(this.getClass().getName() + ": Cannot build url", e);
        }

        return url;
    }

    protected URL buildGcmUrl(String action) {
        return buildGcmUrlWithData(action, getData());
    }

}
