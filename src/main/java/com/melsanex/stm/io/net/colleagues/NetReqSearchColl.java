/*
 * Base for requests to the search module. Subclasses supply the action and data. This class fixes
 * the base URL to STMUtil.getUrl(4) plus the module name and reports search as the service.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.BrokerableNetworkRequest;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONObject;

public abstract class NetReqSearchColl extends BrokerableNetworkRequest {
    protected static final String MODULE_NAME = "search";
	
	@Override
	protected String getBaseUrlString() {

        return STMUtil.getUrl(4) + "/" + MODULE_NAME;
    }

    /**
     * When given, the data object is serialised into the data parameter. If the builder throws
     * EPOCException, the error is logged and null is returned, so callers must cope with a null
     * URL.
     */
    protected URL buildCollUrlWithData(String actionStr, JSONObject data) {
        URL url = null;
        try {
            EPOCURLBuilder ub = URLBuilderWithAction(actionStr);
            if (data != null) {
                ub.setValue(data.toString(), "data");
            }
            url = ub.url();
        }
        catch (EPOCException ex) {
            EPOCLogger.e(getClass().getName() + ": Cannot build url", ex);
        }
        return url;
    }
    
    @Override
    public String getService() {
        return MODULE_NAME;
    }
}
