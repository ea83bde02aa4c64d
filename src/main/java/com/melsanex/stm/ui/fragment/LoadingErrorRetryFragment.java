package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.io.net.colleagues.NetReqSyncGroups;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;

import java.util.HashMap;

/**
 * Network error screen with a Try Again button that resends the failed request and notifies the
 * callbacks. Its inputs come only from setParameters, not from arguments, so they are not restored
 * if the system recreates the fragment.
 */
public class LoadingErrorRetryFragment extends STBaseFragment {

    // The view
    private View viewMain = null;

    // The activity
    private STBaseFragmentActivity mActivity = null;

    // The callback retained from the activity that launches this fragment.
    private ErrorHandlerCallbacks mCallbacks = null;

    // The network request.
    private NetworkRequest mRequest = null;

    // The error object.
    private Object mErrorObj = null;

    // The location of the error if from the sync network (use with resource string tags).
    private String mAdditionalText = null;

    // Whether the error comes from a sync request and should be tracked.
    private Boolean syncErrorLogging = false;

    /**
     * Creates a new instance of {@link LoadingErrorRetryFragment}.
     * @return The new instance.
     */
    public static LoadingErrorRetryFragment newInstance() {
        return new LoadingErrorRetryFragment();
    }

    /**
     * Method that sets the error object, the request, the callback and the additional text.
     * @param callbacks The callback.
     */
    public void setParameters(Object errObj, NetworkRequest request, ErrorHandlerCallbacks callbacks, String addlText) {
        mCallbacks = callbacks;
        mRequest = request;
        mErrorObj = errObj;
        mAdditionalText = addlText;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Save refs. to the activity.
        mActivity = (STBaseFragmentActivity) activity;
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        // Only sync errors get a view ID. Every other error returns null.
        if(syncErrorLogging) {
            return CLConstants.CLView.STMSyncErrorView;
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Explicit text wins. Otherwise the location comes from the sync request type, or is empty
        // for any other request.
        String errorLocation = mAdditionalText;
        if(errorLocation == null) {
            if(mRequest instanceof NetReqSyncColleagues) {
                errorLocation = "colleagues";
            } else if(mRequest instanceof NetReqSyncMessages) {
                errorLocation = "chats";
            } else if(mRequest instanceof NetReqSyncGroups) {
                errorLocation = "groups";
            } else{
                errorLocation = "";
            }
        }

        // Decided by the request type alone, so a sync request with explicit text is still tracked
        // under that text.
        if(mRequest instanceof NetReqSyncColleagues || mRequest instanceof NetReqSyncMessages || mRequest instanceof NetReqSyncGroups) {
            syncErrorLogging = true;
            mViewAppearedProperties = new HashMap<String, Object>();
            mViewAppearedProperties.put("Location", errorLocation);
        }

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate a view.
        viewMain = inflater.inflate(R.layout.frag_neterr_retry, container, false);

        // Set the main label.
        TextView mainText = (TextView) viewMain.findViewById(R.id.retry_message);
        mainText.setText(mActivity.getResources().getString(R.string.network_error_text, errorLocation));

        // Set the button event handler.
        TextView btnRetry = (TextView) viewMain.findViewById(R.id.retry_btn);

        btnRetry.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(syncErrorLogging) {
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), CLConstants.CLControl.TryAgainButton);
                    }

                    // Resend the request, if we can.
                    if (mRequest != null && mRequest.canRetry()) {
                        mRequest.retry();
                    }

                    // Give the callback a chance to process the retry.
                    if (mCallbacks != null) {

                        // Default code when the stored error object is not an Integer.
                        int errCode = NetworkRequest.ERROR_CODE_NETWORK;

                        if ( mErrorObj instanceof Integer) {
                            errCode = ((Integer)mErrorObj).intValue();
                        }

                        // A null request is passed through unchanged when none was set.
                        mCallbacks.onAlertButton("retryLoading", errCode, mRequest);
                    }
                }
            }
        );
        return viewMain;
    }
}
