/*
 * Base fragment that passes async results and errors between fragments through local broadcasts,
 * reports view appearances to the tracker when one is set, and keeps a record of the current and
 * previous screen names. handleAsync and handleErrorAsync send broadcasts. Each attached
 * fragment's FragmentAsyncReceiver queues those intents in pendingIntents, and
 * processPendingIntents delivers them to onHandleAsync or handleError only once the fragment and
 * its activity are both resumed. Errors go to a DefaultErrorHandler that handleOnAttach creates,
 * so handleError does nothing before attach. The screen-name fields are static and shared by every
 * instance.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBus;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.error.DefaultErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class STBaseFragment extends Fragment implements ErrorHandler, ErrorHandlerCallbacks{
    // properties
    private static String previousScreenName;
    private static String currentScreenName;
    /**
     * onCreateView reports a view appearance only when this is true and getCLViewID returns
     * non-null.
     */
    protected Boolean mTrackViewAppeared = true;
    /**
     * When non-null, these properties go with the view-appeared event; when null, the
     * property-less tracker call is used.
     */
    protected Map<String, Object> mViewAppearedProperties = null;

    // tags, data variables
    public static final String HANDLE_ASYNC = "HandleAsync";
    public static final String HANDLE_ASYNC_TAG = "tag";
    public static final String HANDLE_ASYNC_DATA = "data";

    /**
     * For error broadcasts the tag extra holds the sender's class name, so only fragments of that
     * exact class act on them.
     */
    public static final String HANDLE_ERROR_ASYNC = "HandleErrorAsync";
    public static final String HANDLE_ERROR_ASYNC_TAG_VALUE = "STBaseFragment.HANDLE_ERROR_ASYNC_TAG";
    /**
     * When this extra is missing on receipt, processPendingIntents falls back to error code 1.
     */
    public static final String HANDLE_ERROR_ASYNC_CODE = "errorCode";

    // async receiver
    private FragmentAsyncReceiver asyncReceiver;
    /**
     * Holds intents received while active until both fragment and activity are resumed;
     * processPendingIntents empties it.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<Intent>();

    // handlers
    private ErrorHandler handler;

    /**
     * All four checks must pass; activity() casts the host, so the last check applies only after
     * getActivity is known to be non-null.
     */
    public boolean isActive() {
        return !isDetached() && isAdded() && getActivity() != null && activity().isActive();
    }

    /**
     * Throws ClassCastException if the host activity is not an STBaseFragmentActivity.
     */
    public STBaseFragmentActivity activity() {
        return (STBaseFragmentActivity) getActivity();
    }

    public STDataManager getDb() {
        return STAppControl.getInstance().getDatabase();
    }

    /**
     * No-op hook that subclasses override; it receives the tag and bundle from handleAsync once
     * the fragment is resumed.
     */
    public void onHandleAsync(String tag, Bundle data) {
    }

    /**
     * Broadcasts to every registered fragment receiver, this one included; each receiver queues
     * the intent and calls its own onHandleAsync. If there is no app control instance, nothing is
     * sent.
     */
    public void handleAsync(String tag, Bundle data) {
        Intent i = new Intent(HANDLE_ASYNC);
        i.putExtra(HANDLE_ASYNC_TAG, tag);
        i.putExtra(HANDLE_ASYNC_DATA, data);
        STAppControl appControl = STAppControl.getInstance();
        if(appControl != null)
            LocalBroadcastManager.getInstance(appControl.getContext()).sendBroadcast(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handleOnAttach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only below API 23 does this overload run the setup; otherwise onAttach(Context) does it,
        // and the null check in handleOnAttach stops a repeat call from registering twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handleOnAttach();
        }
    }

    public void handleOnAttach() {
        // Makes setup run only once per attach, because onDetach clears asyncReceiver.
        if (asyncReceiver != null) {
            return;
        }
        STAppControl appControl = STAppControl.getInstance();
        Context context = appControl.getContext();
        // One receiver covers both the general async action and the error action.
        IntentFilter filter = new IntentFilter(HANDLE_ASYNC);
        filter.addAction(HANDLE_ERROR_ASYNC);
        asyncReceiver = new FragmentAsyncReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(asyncReceiver, filter);
        // The handler uses this fragment as its callbacks (see getCallbacks); until this line
        // runs, handleError returns false.
        handler = new DefaultErrorHandler(activity(), getCallbacks());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EPOCLogger.e("Fragment detach " + this.toString());
        // Clearing the receiver lets a later attach register a new one; the bus cleanup after it
        // drops every receiver tagged with this fragment by registerBusReceiver.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(asyncReceiver);
        asyncReceiver = null;
        ((STBaseFragmentActivity) getActivity()).getFragmentBus().cleanupByTag(this);
    }

    /**
     * Tagging the receiver with this fragment lets onDetach remove it from the bus; with no
     * activity or a null handler, the failure is only logged.
     */
    public void registerBusReceiver(Object target, STBusReceiver handler) {
        STBaseFragmentActivity curActivity = (STBaseFragmentActivity) getActivity();
        if (curActivity != null && handler != null) {
            handler.setTag(this);
            curActivity.getFragmentBus().register(target, handler);
        } else {
            EPOCLogger.e("Failed to register STBusReceiver: " + (handler != null ? handler.getClass().getName() : "handler is null"));
        }

    }

    protected void processPendingIntents() {
        // If any condition fails, the intents stay queued and onResume tries again.
        if (isActive() && isResumed() && activity().resumed()) {
            Iterator<Intent> it = pendingIntents.iterator();
            while (it.hasNext()) {
                Intent i = it.next();
                if (i.getAction().equals(HANDLE_ASYNC)) {
                    Bundle data = i.getBundleExtra(HANDLE_ASYNC_DATA);
                    String tag = i.getStringExtra(HANDLE_ASYNC_TAG);
                    onHandleAsync(tag, data);
                } else if (i.getAction().equals(HANDLE_ERROR_ASYNC)) {
                    Bundle data = i.getBundleExtra(HANDLE_ASYNC_DATA);
                    // An error intent tagged for another class is still removed below, without
                    // being handled.
                    if (i.getStringExtra(HANDLE_ASYNC_TAG).equals(getClass().getName())) {
                        int errorCode = i.getIntExtra(HANDLE_ERROR_ASYNC_CODE, 1);
                        handleError(new STError(errorCode, ""), data);
                    }
                }

                // Each visited intent is removed whether or not it was dispatched, so no intent is
                // delivered twice.
                it.remove();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        processPendingIntents();
    }

    @Override
    public void onStop() {
        super.onStop();
        EPOCLogger.e("Fragment stop " + this.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EPOCLogger.e("Fragment destroy " + this.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        EPOCLogger.e("Fragment pause " + this.toString());
        // Example: A's onCreateView sets current=A; B's onCreateView then sets previous=A,
        // current=B; B's onPause then sets previous=B, current=B.
        configureScreenName();

        // getCLViewID returns null unless a subclass overrides it, and that null is stored too.
        STAppControl.getInstance().CLViewToLogInBackground = getCLViewID();
    }

    public STBus getFragmentBus() {
        if (getActivity() != null) {
            return activity().getFragmentBus();
        }
        return null;
    }

    /**
     * Returns false and drops the event when there is no activity to supply a bus.
     */
    public boolean sendBusEvent(Object data) {
        if (getFragmentBus() != null) {
            getFragmentBus().send(data);
            return true;
        }
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Needs a tracker, tracking enabled and a non-null view ID from the subclass.
        if (STAppControl.getInstance().getSTCLTracker() != null && mTrackViewAppeared && getCLViewID() != null) {
            if (mViewAppearedProperties != null) {
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(getCLViewID(), mViewAppearedProperties);
            } else {
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(getCLViewID());
            }
        }

        configureScreenName();
        return view;
    }

    public void trackSelectedControl(CLConstants.CLControl sControlID) {
        if (STAppControl.getInstance().getSTCLTracker() != null) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), sControlID);
        }
    }

    /**
     * A broadcast that arrives while the fragment is inactive is dropped, not queued; one that
     * arrives when active but not resumed waits in pendingIntents.
     */
    public class FragmentAsyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive()) {
                pendingIntents.add(intent);
                processPendingIntents();
            }
        }
    }

    /**
     * The default null turns off view-appeared tracking in onCreateView; subclasses return their
     * view ID.
     */
    public CLConstants.CLView getCLViewID() {
        return null;
    }

    /**
     * Every attached instance of this same class, including this one, handles the broadcast
     * through handleError once it is resumed.
     */
    public void handleErrorAsync(int errorCode, Bundle data) {
        EPOCLogger.e("Errors", getClass().getName() + ", handle error asynchronously: " + errorCode);
        Intent i = new Intent(HANDLE_ERROR_ASYNC);
        i.putExtra(HANDLE_ASYNC_TAG, getClass().getName());
        i.putExtra(HANDLE_ASYNC_DATA, data);
        i.putExtra(HANDLE_ERROR_ASYNC_CODE, errorCode);
        STAppControl appControl = STAppControl.getInstance();
        if(appControl != null)
            LocalBroadcastManager.getInstance(appControl.getContext()).sendBroadcast(i);
    }

    /**
     * Posts to the main looper so the app-level handler runs on the UI thread; a null exception is
     * ignored when the runnable runs.
     */
    public void callExceptionHandlerOnUiThread(final EPOCException e)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run()
            {
                if (e != null) {
                    STAppControl.getInstance().AppExceptionHandler(e);
                }
            }
        });
    }

    @Override
	public boolean handleError(STError error, Object data) {
        if (handler != null) {
            return handler.handleError(error, data);
        }
        return false;
	}

    /**
     * The four no-op hooks below are callbacks the error handler may call; subclasses override the
     * ones they need.
     */
    public void onPreHandleError(int errorCode, Object data) {
    }

    public void onPostHandleError(int errorCode, Object data) {
    }

    public void onTryAgain() {
    }

    public void onAlertButton(String tag, int which, Object data) {
    }

    @Override
    public ErrorHandlerCallbacks getCallbacks() {
        return this;
    }

    /**
     * Store the most recent screen as previous, set new screen as current.
     */
    private void configureScreenName()
    {
        // A second call with no screen change in between sets both fields to the same name.
        previousScreenName = currentScreenName;
        currentScreenName = getScreenName();
    }

    public String getPreviousScreenName() {
        return previousScreenName;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    /**
    * Override if someone would like to customise the screen name instead
    */
    public String getScreenName()
    {
        return getClass().getSimpleName();
    }
}
