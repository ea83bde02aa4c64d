package com.melsanex.stm.io.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.user.STUser;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class starts an asynchronous data query through OkHttp. When post data
 * is provided, the system performs a POST data query instead of a GET URL query.
 */
public abstract class NetworkInterface implements Callback {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType MEDIA_TYPE_PLAINTEXT = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Both timeouts are in milliseconds: 20 * 1000 = 20000 ms, that is 20 seconds each.
     */
    private static final long CONNECT_TIMEOUT = 20 * 1000;
    private static final long READ_TIMEOUT = 20 * 1000;
    public static final int ERROR_CODE_GENERAL = 1;
    public static final int ERROR_CODE_JSON_FORMAT = 63;
    public static final int ERROR_CODE_NETWORK = 64;
    public static final int ERROR_CODE_NONE = 0;
    /**
     * Built once by the first makeAsyncronousRequest and reused by later sends on this instance.
     */
    private OkHttpClient okHttpClient = null;

    protected NetworkResponseListener listener = null;

    private JSONObject queryParams = null;

    // general res = 1, bad json format = 63, network error / no net available = 64
    private int mErrorCode = ERROR_CODE_GENERAL;

    /**
     * Without post data this stays a GET. With post data it becomes a POST whose body is the
     * query-string form of a single "data" key holding getPostData, encoded as UTF-8 bytes.
     */
    protected Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        try {
            // makeUrl must return a non-null URL here. A JSONException is printed, and no request
            // is returned.
            builder.url(makeUrl().toString());
            builder.header("Content-Type", "application/x-www-form-urlencoded");
            builder.header("RDP","true");
            String postData = getPostData();

            if (postData != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("data", postData);
                builder.post(RequestBody.create(EPOCURLBuilder.stringForQueryStringParams(params).getBytes("UTF-8"), MEDIA_TYPE_PLAINTEXT));
            }


        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return builder.build();
    }

    /**
     * Returns the cached client when there is one; otherwise builds a new one without storing it,
     * and the caller keeps it.
     */
    private OkHttpClient buildClient() {
        if (okHttpClient != null)
            return okHttpClient;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Only known hosts, and the certificate must still match the host
                        return (hostname.contains("melsanex.com") || hostname.contains("athena.io"))
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);


        return builder.build();
    }

    /**
     * Convenience method to provide a {@link EPOCURLBuilder} object with a
     * given action and subaction.
     *
     * @param action
     * @param subaction
     * @return The {@link EPOCURLBuilder} with the given parameters.
     */
    protected EPOCURLBuilder URLBuilderWithActionSubaction(String action, String subaction) throws EPOCException {
        EPOCURLBuilder URLBuilder;

        // The subaction is added after everything URLBuilderWithAction sets, including the user
        // fields.
        URLBuilder = URLBuilderWithAction(action);

        URLBuilder.setValue(subaction, "subaction");

        return URLBuilder;
    }

    protected JSONObject getQueryParams() {
        return queryParams;
    }

    /**
     * Add a passed in parameter (obj) to the outgoing post parameter to the
     * content data query
     * 
     * @param name name of parameter
     * @param value the 'object' to place into the post parameters
     */
    protected void putObjectData(String name, Object value) {
        // holder records whether queryParams existed before this call. If it was created here and
        // the put fails, it is reset to null, so getQueryParams returns null rather than an empty
        // object.
        boolean holder = true;
        if (queryParams == null) {
            holder = false;
            queryParams = new JSONObject();
        }

        try {
            queryParams.put(name, value);
        } catch (JSONException e) {
            if (!holder) {
                queryParams = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting data into json object in putObjectData()", e);
        }
    }

    /**
     * Sets a callback listener associated with this request for any response
     * behavior received in the case of an async request.
     *
     * @param listener The async {@link NetworkResponseListener}.
     * @return The request object updated with this listener.
     */
    public NetworkInterface setOnResponseListener(NetworkResponseListener listener) {
        // Returns this so the listener can be set while the request is being built.
        this.listener = listener;
        return this;
    }

    /**
     * Add a passed in parameter (int) to the outgoing post parameter to the
     * content data query
     * 
     * @param name name of parameter
     * @param value int to be placed into the post parameters
     */
    protected void putIntData(String name, int value) {
        // Same rollback rule as putObjectData.
        boolean holder = true;
        if (queryParams == null) {
            holder = false;
            queryParams = new JSONObject();
        }

        try {
            queryParams.put(name, value);
        } catch (JSONException e) {
            if (!holder) {
                queryParams = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting int data into json object in putIntData()", e);
        }
    }

    /**
     * Add a passed in parameter (String) to the outgoing post parameter to the
     * content data query
     * 
     * @param name name of parameter
     * @param value String to be placed into the post parameters
     */
    protected void putStringData(String name, String value) {
        // Same rollback rule as putObjectData.
        boolean holder = true;
        if (queryParams == null) {
            holder = false;
            queryParams = new JSONObject();
        }

        try {
            queryParams.put(name, value);
        } catch (JSONException e) {
            if (!holder) {
                queryParams = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting string data into json object in putStringData()", e);
        }
    }

    /**
     * Convenience method to provide a {@link EPOCURLBuilder} object with a
     * given action.
     *
     * @param action
     * @return The {@link EPOCURLBuilder} with the given parameters.
     */
    protected EPOCURLBuilder URLBuilderWithAction(String action) throws EPOCException {
        EPOCURLBuilder URLBuilder;
        STUser user = STUser.getCurrentUser();

        // user, token and deviceId are added only when a current user exists. Without one, the URL
        // carries just action, appVersion, platform and appId.
        URLBuilder = EPOCURLBuilder.builderWithBase(getBaseUrlString());
        URLBuilder.setValue(action, "action");


        // Set the common query item
        URLBuilder.setValue(getAppVersion(), "appVersion");
        URLBuilder.setValue("15", "platform");
        URLBuilder.setValue("STME", "appId");

        // Check if the user is valid. If it is, set user and token
        if (user != null) {
            URLBuilder.setValue(user.getusername(), "user");
            URLBuilder.setValue(user.gettoken(), "token");
            URLBuilder.setValue(STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl.getInstance().getContext()), "deviceId");
        }

        return URLBuilder;
    }

    /**
     * Convenience method to return the app version.
     *
     * @return the app version.
     */
    protected String getAppVersion() {
        Context context = STAppControl.getInstance().getContext();
        // Falls back to "1" when the package lookup throws.
        String version = "1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            EPOCLogger.e("NetworkRequest", "App version name is not found", e);
        }

        return version;
    }

    /**
     *
     * Convenience method to return the internal application code associated with
     * the request.
     *
     * @return The internal error code given.
     */
    public int getAppErrorCode() {
        // Starts as ERROR_CODE_GENERAL until setAppErrorCode changes it.
        return mErrorCode;
    }

    protected abstract String getBaseUrlString();

    /**
     *
     * Convenience method to set the internal application code associated with
     * the request.
     *
     * @param errorCode
     */
    public void setAppErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public abstract URL makeUrl() throws JSONException;

    public String getPostData() { return null; }

    /**
     * Convenience method to perform a async request. The calling thread
     * will not be locked and the callback is be able to perform any
     * processing with the associated data.
     */
    public void makeAsyncronousRequest() {
        okHttpClient = buildClient();
        // The request is rebuilt on every call, so makeUrl and getPostData are read again each
        // time. Only the client is reused.
        Request request = buildRequest();
        if (request == null) {
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            if (listener != null)
                listener.onError(this, ERROR_CODE_JSON_FORMAT);
            return;
        }
        Call call = okHttpClient.newCall(request);
        // Enqueues through FirebasePerfOkHttpClient, which wraps OkHttp's enqueue; it returns at
        // once and the result arrives in onResponse or onFailure on OkHttp's thread.
        FirebasePerfOkHttpClient.enqueue(call, this);
    }

    /**
     * Perform the network invocation and allow the system handle any
     * error.
     */
    public void send() {
        this.makeAsyncronousRequest();
    }

    public void send(ErrorHandler handler) {
        this.makeAsyncronousRequest();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Runs for any HTTP status, not only success. processResponse gets the raw body text, and
        // the listener is passed null as the request.
        Object data = processResponse(response.body().string());

        if (listener != null)
            listener.onSuccess(null, data);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        setAppErrorCode(ERROR_CODE_NETWORK);
        if (listener != null)
            listener.onError(this, ERROR_CODE_NETWORK);
    }
    /**
     * Default, not implemented method to provide a basic processing of incoming
     * responses into a normalized object that later informs the caller a new
     * object has been generated.
     *
     * @param responseData
     * @return
     */
    public abstract Object processResponse(String responseData);

    /**
     * Reads data.errcode from the response. For example {"data":{"errcode":0}} gives 0.
     * Unparseable text, or a missing data or errcode key, gives ERROR_CODE_JSON_FORMAT (63).
     */
    protected int getErrorCode(String responseData) {
        int result;

        try {
            JSONObject jsonObject = new JSONObject(responseData);
            JSONObject data = jsonObject.getJSONObject("data");
            result = data.getInt("errcode");
        } catch (JSONException e) {
            EPOCLogger.e("NetworkRequest", "error while parsing response JSON", e);
            result = ERROR_CODE_JSON_FORMAT;
        }

        return result;
    }

    /**
     * Defines a interface to be used as a callback in the case of an async
     * {@link NetworkRequest}.
     */
    public interface NetworkResponseListener {

        public void onSuccess(NetworkInterface request, Object result);

        public boolean onError(NetworkInterface request, int errCode);
    }

    /**
     * Specifies the type of sync.
     *
     * @return String used as the sync type name; by default the class name
     */
    protected String getSyncType() {
        // This is the runtime class of the subclass, for example
        // "com.melsanex.stm.io.net.NetReqBrokerRequest".
        return this.getClass().getName();
    }

    /**
     * Specifies whether this sync should be logged.
     * By default all posts are NOT logged
     * Overwrite this to specify logging
     *
     * @return true to enable sync logging
     */
    protected boolean enableSyncLogging() {
        return false;
    }

}
