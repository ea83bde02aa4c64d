package com.melsanex.stm.io.net;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link NetReqBrokerRequest} is a especial implementation of the {@link
 * NetworkRequest} because it allows you to make requests to the broker with
 * any given request objects that implement the {@link BrokerableNetworkRequest}
 * interface.
 */
public class NetReqBrokerRequest extends NetworkRequest {

    protected static final String MODULE_NAME = "broker";
    /**
     * List order is the pairing order. processResponse hands the i-th broker response to the i-th
     * request added here, so requests must be added in the order their answers come back.
     */
    protected final List<BrokerableNetworkRequest> requests;
    /**
     * The batch the last makeUrl built, which getPostData sends as the post body.
     */
    private String batch;

    public NetReqBrokerRequest() {
        super();
        requests = new ArrayList<BrokerableNetworkRequest>();
    }

    /**
     * Makes a request easy with the given list of requests, in order to make a
     * single broker request.
     * <p/>
     * Using this method you're able to make a single request that sends more
     * than one request, in order to decrease the data traffic requests.
     *
     * @param request
     */
    public void addRequest(BrokerableNetworkRequest request) {
        requests.add(request);
    }

    @Override
    protected final String getBaseUrlString() {
        return STMUtil.getUrl(4) + "/" + MODULE_NAME;
    }

    @Override
    public final URL makeUrl() throws JSONException {
        EPOCURLBuilder builder = null;
        try {
            builder = EPOCURLBuilder.builderWithBase(getBaseUrlString());
            STUser user = STUser.getCurrentUser();

            JSONArray array = new JSONArray();
            // All entries are serialised into one JSON array. An EPOCException from any entry is
            // logged and makes makeUrl return null. A JSONException propagates to the caller.
            for (BrokerableNetworkRequest request : requests) {
                array.put(request.getBrokeredRequestData());
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requests", array);

            // The whole batch travels as the post body, since each entry holds its token and
            // deviceId. The outer URL carries only user and the common app parameters.
            batch = jsonObject.toString();
            builder.setValue(user.getusername(), "user");

            builder.setValue("15", "platform");
            builder.setValue("json", "datatype");
            builder.setValue(getAppVersion(), "appVersion");
            builder.setValue("STME", "appId");

            return builder.url();
        } catch (EPOCException e) {
            EPOCLogger.e(this.getClass().getName() + ": Cannot build url", e);
        }
        return null;
    }

    @Override
    public String getPostData() {
        return batch;
    }

    @Override
    public Object processResponse(String response) {
        // On a parse error, what was collected so far is returned. The list can then be shorter
        // than requests, and it is empty if nothing parsed.
        List<Object> result = new ArrayList<Object>();

        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.getJSONObject("data");
            JSONArray array = data.getJSONArray("responses");

            for (int i = 0; i < array.length(); i++) {
                json = (JSONObject) array.get(i);
                result.add(requests.get(i).processJSONResponse(json));
            }

        } catch (JSONException e) {
            EPOCLogger.e("NetReqBrokerRequest", "Error while processing Response in processResponse()", e);
        }

        return result;
    }
}
