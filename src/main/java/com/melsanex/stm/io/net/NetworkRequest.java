/*
 * Sends HTTP calls built by subclasses through one static queue that all requests share, and each
 * request also acts as the broadcast receiver for its own reply. A send puts the request in
 * sQueue, and advanceQueue polls it and calls sendIntent. sendIntent takes the URL and post data
 * from the subclass, registers this receiver and, after a delay on the main thread, hands an
 * intent to WebInvocationService. onReceive matches the reply by tag, processResponse parses it on
 * a worker thread, and the listener or error handler gets it on the main thread before the queue
 * advances again.
 */
package com.melsanex.stm.io.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.service.WebInvocationService;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.RetriableOperation;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.wrappers.STCLTrackManager;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkRequest extends BroadcastReceiver implements RetriableOperation {
    public static final int ERROR_CODE_NONE = 0;
    /**
     * Returned by getErrorCode when the response text or its data.errcode cannot be parsed.
     */
    public static final int ERROR_CODE_JSON_FORMAT = 63;
    /**
     * Set by handleEmptyResponse when a request could not be sent or came back without a response
     * body.
     */
    public static final int ERROR_CODE_NETWORK = 64;
    public static final int ERROR_CODE_GENERAL = 1;

    /**
     * Error built from a server response; when set, getAppErrorCode returns it instead of one
     * built from mErrorCode.
     */
    private STError error;

    private Object mResponseObject;

    private String tag = null;
    protected NetworkResponseListener listener = null;

    private Bundle mErrorData;
    private ErrorHandler mErrorHandler = null;
    private JSONObject data = null;
    // this really should be a set at some point
    protected static final LinkedList<NetworkRequest> sQueue = new LinkedList<>();
    /**
     * Starts at ERROR_CODE_GENERAL, so a failure that never sets a code reports 1.
     */
    private int mErrorCode = ERROR_CODE_GENERAL;
    private static volatile boolean isInProgress = false;
    /**
     * Read outside the queue lock in forceSend, hence volatile; while true, advanceQueue leaves
     * waiting requests in place.
     */
    private static volatile boolean isHalted = false;
    /**
     * True only after handleEmptyResponse reports a network failure; cleared at the start of every
     * sendIntent.
     */
    private boolean canRetry = false;
    /**
     * When true, a missing response is passed to processResponse as null instead of being reported
     * as a network error.
     */
    private boolean canProcessEmptyResponse = false;

    /**
     * Time of the latest sendIntent, reported as syncStart in the tracking event.
     */
    protected Date syncStart;
    /**
     * Copied from the overridable enableSyncLogging() on each sendIntent.
     */
    protected boolean enableSyncLogging = false;

    public static void stop() {
        // Only waiting requests are removed; requests already polled from the queue are not
        // touched here.
        clearQueue();
        isInProgress = false;
    }

    /**
     * Halt the network queue
     */
    public static void haltQueue() {
        isHalted = true;
    }

    /**
     * Continue the queue
     */
    public static void resumeQueue() {
        isHalted = false;
        // Resetting the flag alone would leave requests waiting until the next send, so the queue
        // is drained now.
        forceQueueAdvance();
    }

    /**
     * Clear the network queue
     */
    public static void clearQueue() {
        synchronized (sQueue) {
            sQueue.clear();
        }
    }

    /**
     * Remove the queued network requests that should not persist when the app exits
     */
    public static void onAppExit() {
        synchronized (sQueue) {
            Iterator<NetworkRequest> iter = sQueue.iterator();
            while (iter.hasNext()) {
                // persistOnAppExit defaults to false, so only subclasses that override it stay
                // queued.
                if (!iter.next().persistOnAppExit()) {
                    iter.remove();
                }
            }
        }
    }

    protected static void advanceQueue() {
        // should really  have a mechanism to stick this on outbound flow,
        // so that we know that all service calls are going through it but
        // for now...
        synchronized (sQueue) {
            EPOCLogger.d("Advancing queue, current size: " + sQueue.size());
            // Drains the whole queue in one pass unless it is halted. A nested
            // forceQueueAdvance from sendIntent re-enters this lock, because Java monitors are
            // reentrant.
            while (!isHalted && !sQueue.isEmpty()) {
                // poll removes the item before sending, so a request in flight is no longer in
                // sQueue and the uniqueness checks in sendUnique and clearAndSend do not see it.
                NetworkRequest item = sQueue.poll();
                item.sendIntent();
            }
        }
    }

    protected static void forceQueueAdvance() {
        isInProgress = false;
        advanceQueue();
    }

    public void forceSend() {
        // While halted, the queue is bypassed and this request goes out directly; otherwise it
        // goes to the head and the queue is drained.
        if (isHalted) {
            sendIntent();
        } else {
            sendNow();
        }
    }

    public void send(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
        send();
    }

    public void send() {
        synchronized (sQueue) {
            // Appended at the tail, so advanceQueue sends it after everything ahead of it has been
            // polled.
            sQueue.offer(this);
        }

        advanceQueue();
    }

    public void sendNow() {
        synchronized (sQueue) {
            // offerFirst puts this request ahead of every waiting one.
            sQueue.offerFirst(this);
        }
        advanceQueue();
    }

    public void sendNow(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
        sendNow();
    }

    public void sendUnique(ErrorHandler errorHandler) {
        synchronized (sQueue) {
            // A queued request of the same runtime class makes this call do nothing, and
            // errorHandler is then not stored either; classes are compared exactly, so a subclass
            // does not count as a match.
            for (NetworkRequest request : sQueue) {
                if (request.getClass().equals(this.getClass())) {
                    return;
                }
            }

            // The check and the send both run under the lock, so two threads cannot both pass the
            // check and enqueue the same class.
            if (errorHandler != null) {
                send(errorHandler);
            } else {
                send();
            }
        }
    }

    public void sendUniqueNow(ErrorHandler errorHandler) {
        synchronized (sQueue) {
            for (NetworkRequest request : sQueue) {
                if (request.getClass().equals(this.getClass())) {
                    return;
                }
            }

            if (errorHandler != null) {
                sendNow(errorHandler);
            } else {
                sendNow();
            }
        }
    }

    public void clearAndSend(ErrorHandler errorHandler) {
        synchronized (sQueue) {
            Iterator<NetworkRequest> iter = sQueue.iterator();
            while (iter.hasNext()) {
                // Drops every waiting request of the same class, so this newest one replaces them.
                if (iter.next().getClass().equals(this.getClass())) {
                    iter.remove();
                }
            }

            if (errorHandler != null) {
                send(errorHandler);
            } else {
                send();
            }
        }
    }

    /**
     * Tries to send an item in the intent,
     *
     * @return false if the request could not be sent - the queue is advanced in that case
     */
    public boolean sendIntent() {
        // Each attempt starts with fresh retry and timing state.
        canRetry = false;
        syncStart = new Date();
        enableSyncLogging = enableSyncLogging();
        isInProgress = false;

        // While a reset is pending nothing is sent, the listener is not called and the queue is
        // not advanced, yet the method still returns true.
        if (!isAppActive()) {
            return true;
        }

        boolean letsSend = false;
        try {
            String url_string;

            // makeUrl runs first, as a request may build its post data there.
            URL url = makeUrl();

            String postData = getPostData();
            if (url != null) {
                url_string = url.toString();
                // An empty URL string is treated like a null URL, and the request fails through
                // handleEmptyResponse.
                if (url_string != null && url_string.length() != 0) {

                    final Context context = STAppControl.getInstance().getContext();

                    // Registered before the service is started, so the reply broadcast cannot come
                    // back before this receiver is listening.
                    STAppControl.getInstance().registerNetworkReceiver(this);

                    final Intent intent = new Intent(context, WebInvocationService.class);
                    intent.putExtra("url", url_string);
                    // getTag creates the tag on first use, and onReceive needs that same tag to
                    // match the reply.
                    intent.putExtra("tag", getTag());
                    boolean postDataValid = true;

                    if (postData != null) {
                        // The raw post data goes out as a single "data" parameter, encoded by
                        // EPOCURLBuilder into query-string form.
                        HashMap<String, Object> postParams = new HashMap<String, Object>();
                        try {
                            postParams.put("data", postData);

                            String result = EPOCURLBuilder.stringForQueryStringParams(postParams);

                            intent.putExtra("postData", result);
                        } catch (Exception e) {
                            // just in case something goes wrong..
                            letsSend = false;
                            postDataValid = false;

                            EPOCLogger.e("NetworkRequest", "Post data is invalid", e);
                        }
                    }

                    // Once letsSend is true, any later failure is reported by onReceive or
                    // startServiceDelayed, not here.
                    if (postDataValid) {
                        startServiceDelayed(context, intent);
                        letsSend = true;
                        isInProgress = true;
                    }
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetworkRequest", "Failed to make an url for Network Request", e);
        }

        // A null or empty URL, bad post data or a JSONException from makeUrl all report an error
        // to the listener and move the queue on.
        if (!letsSend) {
            handleEmptyResponse();
            forceQueueAdvance();
        }

        return letsSend;
    }

    protected void handleEmptyResponse() {
        EPOCLogger.e(this.getClass().getName() + ": network error");
        // The null reaches processResponse on a worker thread, so subclasses that enable this must
        // accept a null string.
        if (canProcessEmptyResponse) {
            processResponseOnThread(null);
        } else {
            EPOCLogger.d("SYNC", this.getClass().getName() + " encountered empty response.");
            // Only this branch sets canRetry to true, which lets an error handler offer retry().
            canRetry = true;
            setAppErrorCode(ERROR_CODE_NETWORK);
            // A null response object sends callListenerOnUiThread down its error path, with code
            // 64 unless a server error was already set.
            callListenerOnUiThread(null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent that fails these checks, including any intent while a reset is pending, only
        // advances the queue; a reply with a different tag passes here, fails the inner check and
        // is ignored.
        if (isAppActive() && intent != null && intent.hasExtra("tag") && tag != null && intent.hasExtra("response")) {
            // The reply is handled only when unregisterNetworkReceiver returns true, and the
            // receiver is removed before the reply is processed.
            if (tag.equals(intent.getStringExtra("tag")) && STAppControl.getInstance().unregisterNetworkReceiver(this)) {
                String responseData = intent.getStringExtra("response");

                if (responseData != null) {
                    processResponseOnThread(responseData);
                } else {
                    handleEmptyResponse();
                    forceQueueAdvance();
                }
            }
        } else {
            forceQueueAdvance();
        }

    }

    public STError getAppErrorCode() {
        // A server error wins; otherwise each call builds a new STError with mErrorCode and an
        // empty message.
        return error != null ? error : new STError(mErrorCode, "");
    }

    public void setAppErrorCode(int appErrorCode) {
        mErrorCode = appErrorCode;
    }

    public void setErrorData(int appErrorCode, Bundle appErrorData) {
        mErrorCode = appErrorCode;
        mErrorData = appErrorData;
    }

    public void setErrorFromResponse(JSONObject d) {
        // optInt and optString give 0 and an empty string when the keys are missing.
        setErrorFrom(d.optInt("errcode"), d.optString("errmsg"));
    }

    public void setErrorFrom(int errcode, String errorMsg) {
        error = new STError(errcode, errorMsg);
    }

    public void setErrorBundle(Bundle bundle) {
        mErrorData = bundle;
    }

    /**
     * @return error data
     */
    public Bundle getErrorBundle() {
        return mErrorData;
    }

    protected void processResponseOnThread(final String responseString) {
        // Parsing runs off the main thread and the listener call is posted back to it; when a
        // reset is pending, the queue is advanced here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isAppActive()) {
                    Object responseObject = processResponse(responseString);
                    callListenerOnUiThread(responseObject);
                } else {
                    forceQueueAdvance();
                }
            }
        }).start();
    }

    protected boolean persistOnAppExit() {
        return false;
    }

    protected boolean enableSyncLogging() {
        return false;
    }

    /**
     * Base url for the request
     *
     * @return String
     */
    protected abstract String getBaseUrlString();

    protected void callListenerOnUiThread(final Object responseObject) {
        // Posted to the main looper, so listeners and error handlers always run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAppActive()) {
                    STCLTrackManager sTracker = STAppControl.getInstance().getSTCLTracker();
                    // A non-null response is tracked as success; null is tracked as an error, with
                    // the current error code and connection type.
                    if (enableSyncLogging && sTracker != null) {
                        if (responseObject != null) {
                            sTracker.track(CLConstants.CLEvent.contentSync,
                                    STMUtil.formatSimpleDate(syncStart, "MMddyyyy HH:mm:ss:SSS"), "syncStart",
                                    CLConstants.CLSyncSchedule.Background, "syncSchedule", "success", "syncStatus",
                                    CLConstants.CLService.STMContentService, "service");
                        } else {
                            sTracker.track(CLConstants.CLEvent.contentSync,
                                    STMUtil.formatSimpleDate(syncStart, "MMddyyyy HH:mm:ss:SSS"), "syncStart",
                                    CLConstants.CLSyncSchedule.Background, "syncSchedule", "error", "syncStatus",
                                    getAppErrorCode().getCode(), "syncError", EPOCBaseNetwork.getEpocConnectionType(),
                                    "connectType", CLConstants.CLService.STMContentService, "service");
                        }
                    }

                    if (listener != null) {
                        if (responseObject != null) {
                            listener.onSuccess(NetworkRequest.this, responseObject);
                        } else if (!listener.onError(NetworkRequest.this, getAppErrorCode())) {
                            EPOCLogger.d(listener.getClass().getName() + " didn't handle error code " + getAppErrorCode());
                            if (mErrorHandler != null) {
                                mErrorHandler.handleError(getAppErrorCode(), NetworkRequest.this);
                            }
                        }
                    } else {
                        // With no listener, the error handler is called whether or not a response
                        // object was produced.
                        EPOCLogger.d(this.getClass().getName() + ": no listeners for this request.");
                        if (mErrorHandler != null) {
                            mErrorHandler.handleError(getAppErrorCode(), NetworkRequest.this);
                        }
                    }
                }
                // Runs even when a reset is pending, so a finished request always moves the queue
                // on.
                forceQueueAdvance();
            }
        });
    }

    /**
     * Set result listener
     *
     * @param listener

     * @return NetworkRequest NetworkRequest
     */
    public NetworkRequest setOnResponseListener(NetworkResponseListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * return the tag of the request
     *
     * @return the request tag
     */
    public String getTag() {
        // Created lazily and then kept, so every later reply for this request must carry the same
        // tag.
        if (tag == null) {
            tag = makeTag();
        }
        return tag;
    }

    /**
     * Make tag from random number
     *
     * @return String
     */
    protected String makeTag() {
        // Joins the current milliseconds with a random long, which may be negative: 123 and -45
        // give "123-45".
        return (String.valueOf(System.currentTimeMillis()) + String.valueOf(new SecureRandom().nextLong()));
    }

    public interface NetworkResponseListener {
        void onSuccess(NetworkRequest request, Object responseObject);

        boolean onError(NetworkRequest request, STError error);
    }

    /**
     * Show pop up message for exceptions in non-prod builds
     *
     * @param responseAction NetResponse's value
     * @param errmsg         Error message
     * @param e              Error exception
     */
    protected void showToast(String responseAction, String errmsg, Exception e) {
        Context context;
        String message = null;

        context = STAppControl.getInstance().getContext();
        Resources res = context.getResources();
        // Looks up the build_type string resource by name; any value other than "prod" shows the
        // stack trace, or the action and message when no exception is given.
        int resId = res.getIdentifier("build_type", "string", context.getPackageName());
        String appName = res.getString(resId);
        if (!appName.equals("prod")) {
            if (e != null) {
                message = "\n\nException::" + Log.getStackTraceString(e);
            } else {
                message = "NetResponse::" + responseAction + "\nMessage::" + errmsg;
            }

            final Context toastContext = context;
            final String toastMessage = message;

            // This may be called from a worker thread, and a toast needs a looper thread, so it is
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(toastContext, toastMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Get the error code from the "data" object of the response JSON
     *
     * @return The error code, or ERROR_CODE_JSON_FORMAT if the response can't be parsed
     */
    protected int getErrorCode(String errorDataObj) {
        // Example: {"data":{"errcode":5}} gives 5, while "{}" throws in getJSONObject and gives
        // 63.
        int errorCode = 0;
        try {
            JSONObject responseJson = new JSONObject(errorDataObj);
            JSONObject requestDataJson = responseJson.getJSONObject("data");
            errorCode = requestDataJson.getInt("errcode");
        } catch (JSONException e) {
            EPOCLogger.e("NetworkRequest", "error while parsing response JSON", e);
            errorCode = ERROR_CODE_JSON_FORMAT;
        }
        return errorCode;
    }

    protected JSONObject getDataObject(String responseData) {
        JSONObject dataObj = null;
        try {
            JSONObject json = new JSONObject(responseData);
            // Returns null when the text is not JSON or has no "data" object.
            dataObj = json.getJSONObject("data");
        } catch (JSONException e) {
            EPOCLogger.e("NetWorkRequest", "Error while creating json object in getDataObject()", e);
        }
        return dataObj;
    }

    protected EPOCURLBuilder URLBuilderWithAction(String action) throws EPOCException {
        STUser user = STUser.getCurrentUser();
        EPOCURLBuilder builder = EPOCURLBuilder.builderWithBase(getBaseUrlString());
        builder.setValue(action, "action");
        builder.setValue(getAppVersion(), "appVersion");
        // Fixed identifying values sent with every request.
        builder.setValue("15", "platform");
        builder.setValue("ATEXT_ANDROID", "platformCode");
        builder.setValue("STME", "appId");
        // Without a current user, the URL has no user, token, deviceId or practiceId.
        if (user != null) {
            builder.setValue(user.getusername(), "user");
            builder.setValue(user.gettoken(), "token");
            builder.setValue(STAppControl.getInstance().getDeviceManager()
                    .getDeviceId(STAppControl.getInstance().getContext()), "deviceId");
            ArrayList contextIds = user.getContextIdList();
            if (contextIds != null && contextIds.size() > 0) {
                // practice ids are joined with "-"
                String practiceIds = "";
                for (int i = 0; i < contextIds.size(); i++) {
                    // Each entry must be an Integer; [12, 7, 30] gives "12-7-30", and an empty
                    // list adds no practiceId.
                    practiceIds = practiceIds + ((Integer) contextIds.get(i)).toString();
                    if (i < contextIds.size() - 1) {
                        practiceIds = practiceIds + "-";
                    }
                }
                builder.setValue(practiceIds, "practiceId");
            }
        }
        return builder;
    }

    protected EPOCURLBuilder URLBuilderWithActionSubaction(String action, String subaction) throws EPOCException {
        EPOCURLBuilder builder = URLBuilderWithAction(action);
        builder.setValue(subaction, "subaction");
        return builder;
    }

    protected JSONObject getData() {
        return data;
    }

    protected void putObjectData(String key, Object value) {
        boolean hasData = true;
        // Creates data on the first put; if that first put fails, data goes back to null so
        // getData does not return an empty object.
        if (data == null) {
            hasData = false;
            data = new JSONObject();
        }

        try {
            data.put(key, value);
        } catch (JSONException e) {
            if (!hasData) {
                data = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting data into json object in putObjectData()", e);
        }
    }

    protected void putIntData(String key, int value) {
        // Same lazy creation and rollback as putObjectData.
        boolean hasData = true;
        if (data == null) {
            hasData = false;
            data = new JSONObject();
        }

        try {
            data.put(key, value);
        } catch (JSONException e) {
            if (!hasData) {
                data = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting int data into json object in putIntData()", e);
        }
    }

    protected void putStringData(String key, String value) {
        // Same lazy creation and rollback as putObjectData.
        boolean hasData = true;
        if (data == null) {
            hasData = false;
            data = new JSONObject();
        }

        try {
            data.put(key, value);
        } catch (JSONException e) {
            if (!hasData) {
                data = null;
            }
            EPOCLogger.e("NetWorkRequest", "Error while putting string data into json object in putStringData()", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters this receiver from LocalBroadcastManager when the object is collected, in
        // case no reply ever removed it.
        try {
            Context context = STAppControl.getInstance().getContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener = null;
        } finally {
            super.finalize();
        }
    }

    /**
     * Make url for get/post request
     *
     * @return the request url
     * @throws JSONException
     */
    public abstract URL makeUrl() throws JSONException;

    /**
     * Process the response string and build data object
     *
     * @param responseString Full response string
     * @return Data object
     */
    public abstract Object processResponse(String responseString);

    /**
     * Runs processResponse on AsyncTask's background thread; onPostExecute is already on the main
     * thread, but callListenerOnUiThread posts again, so the listener runs one message later.
     */
    public class ProcessResponseTask extends AsyncTask<String, Void, Object> {

        @Override
        protected Object doInBackground(String... params) {
            return NetworkRequest.this.processResponse(params[0]);
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            NetworkRequest.this.callListenerOnUiThread(object);
        }
    }

    @Override
    public boolean canRetry() {
        return canRetry;
    }

    @Override
    public void retry() {
        // Re-enqueues at the tail, and mErrorHandler from the first send is kept.
        send();
    }

    /**
     * Set the response object to return to the listener
     *
     * @param mResponseObject Object representing the data
     */
    public void setResponseObject(Object mResponseObject) {
        this.mResponseObject = mResponseObject;
    }

    /**
     * Get the response object to return to the listener
     *
     * @return Object representing the data
     */
    public Object getResponseObject() {
        return mResponseObject;
    }

    public NetworkRequest setCanProcessEmptyResponse(boolean canProcessEmptyResponse) {
        this.canProcessEmptyResponse = canProcessEmptyResponse;
        return this;
    }

    /**
     * Is the app active
     *
     * @return true if application is not in the process of being reset
     */
    private boolean isAppActive() {
        return !STAppControl.getInstance().isResetPending();
    }

    protected String getSyncType() {
        return this.getClass().getName();
    }

    public static String getJsonString(JSONObject obj, String name) {
        return STMUtil.getJsonString(obj, name);
    }

    public static String getJsonString(JSONObject obj, String name, String defValue) {
        String value = STMUtil.getJsonString(obj, name);
        // The default is used only when STMUtil returns null.
        return value == null ? defValue : value;
    }

    public String getPostData() {
        return null;
    }

    /**
     * Helper method to return the build app version name from the *.apk
     *
     * @return App version name
     */
    protected String getAppVersion() {

        Context context = STAppControl.getInstance().getContext();
        String appVersion = null;

        try {
            // Any exception, such as a missing package, falls back to the value below.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            EPOCLogger.e("NetworkRequest", "App version name is not found", e);
            // set this to something non-zero but otherwise meaningless
            appVersion = "1";
        }

        return appVersion;
    }

    private void startServiceDelayed(final Context context, final Intent intent) {
        // Waits 500 ms on the main looper before queuing the work and checks for a reset again at
        // that time; if a reset has started, the queue is advanced instead.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAppActive()) {
                    WebInvocationService.enqueueWork(context, intent);
                } else {
                    NetworkRequest.forceQueueAdvance();
                }
            }
        }, 500);
    }
}
