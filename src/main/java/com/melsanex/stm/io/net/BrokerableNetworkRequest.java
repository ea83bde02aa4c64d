package com.melsanex.stm.io.net;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as a generic interface for the various network request
 * objects to declare them as {@link NetReqBrokerRequest} (the broker network
 * request) compatible.
 * <p/>
 * To do that, the {@link BrokerableNetworkRequest} requires some form of data
 * to build its request and then, later, on the process of a result that then
 * provides the return parameters in a given format.
 */
public abstract class BrokerableNetworkRequest extends NetworkRequest {

    /**
     * Overrides this to define a service for the request.
     *
     * @return
     */
    public abstract String getService();

    /**
     * Overrides this to define an action for the request.
     *
     * @return
     */
    public abstract String getAction();

    /**
     * Overrides this to define the data for the current {@link BrokerableNetworkRequest}.
     *
     * @return
     * @throws JSONException
     */
    public abstract JSONObject getRequestData() throws JSONException;

    /**
     * Overrides this to process any given response to this specific
     * {@link BrokerableNetworkRequest} when brokered.
     *
     * @param json A JSON representation of the response.
     * @return The object that represents the given response.
     */
    public abstract Object processJSONResponse(JSONObject json);

    /**
     * Builds the appropriate JSON used for this request in the broker
     * according to the client configuration.
     *
     * @return A JSON associated with the given {@link BrokerableNetworkRequest}.
     * @throws JSONException
     * @throws EPOCException
     */
    public final JSONObject getBrokeredRequestData() throws JSONException, EPOCException {
        // The current user's name and token go into this entry's own data, so every brokered entry
        // carries its own credentials.
        STUser user = STUser.getCurrentUser();

        JSONObject request = new JSONObject();
        // Fields from getRequestData are kept, but the fixed keys put below replace any entry of
        // the same name, because JSONObject.put overwrites.
        JSONObject data = getRequestData();

        data.put("user", user.getusername());
        data.put("token", user.gettoken());

        // Adds default parameters
        data.put("platform", "15");
        data.put("appVersion", getAppVersion());
        data.put("appId", "STME");
        data.put("deviceId", STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl.getInstance().getContext()));


        // Every entry has the same three-key shape: service and action from the subclass, and the
        // merged data object.
        request.put("service", getService());
        request.put("action", getAction());
        request.put("data", data);
        return request;
    }
}
