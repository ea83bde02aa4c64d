/*
 * Shows the outcome of a verification that did not pass. The type, attempt count and maximum
 * passed to newInstance choose the title, the explanation and the action of the single button.
 * FAILED_ATTEMPT and INVALIDATED offer a retry that sends RESTART on the fragment bus.
 * MAXIMUM_TRIES and any other type open email support. A tracking property set before the base
 * view is created records the attempt number, or "Failed" when the maximum is reached.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusLNComplete;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

public class LnResultFragment extends STBaseFragment {

    /**
     * Result types passed to newInstance. Any value other than 1, 2 or 3, GENERAL_ERROR included,
     * gets the default server-error text.
     */
    public static final int FAILED_ATTEMPT = 1;
    public static final int MAXIMUM_TRIES = 2;
    public static final int INVALIDATED = 3;
    public static final int GENERAL_ERROR = 4;

    View mView;

    int mAttempt;
    int mMaxTries;
    int mType;

    public static LnResultFragment newInstance(int type, int attempt, int maxTries) {
        LnResultFragment f = new LnResultFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("attempt", attempt);
        args.putInt("maxTries", maxTries);
        f.setArguments(args);

        return f;
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMLexisNexisErrorView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mType = getArguments().getInt("type");
        mAttempt = getArguments().getInt("attempt");
        mMaxTries = getArguments().getInt("maxTries");

        // Built before the base onCreateView runs. For MAXIMUM_TRIES the value is "Failed"; for
        // other types it is the attempt number, for example "2".
        mViewAppearedProperties = new HashMap<String, Object>();
        mViewAppearedProperties.put("Retry", mType == MAXIMUM_TRIES ? "Failed" : "" + mAttempt);

        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_ln_result, container, false);
        setText();
        setupButtons();

        return mView;
    }

    private void setText() {
        switch (mType) {
            case MAXIMUM_TRIES:
                ((TextView) mView.findViewById(R.id.ln_result_title)).setText(R.string.ln_max_tries_title);
                ((TextView) mView.findViewById(R.id.ln_result_explanation1)).setText(R.string.ln_max_tries_explanation);
                break;
            case FAILED_ATTEMPT:
                // The ln_attempt string is formatted with the attempt and the maximum, for example
                // 1 and 3.
                String titleText = String.format(getResources().getString(R.string.ln_attempt), mAttempt, mMaxTries);
                ((TextView) mView.findViewById(R.id.ln_result_title)).setText(titleText);
                ((TextView) mView.findViewById(R.id.ln_result_explanation1)).setText(R.string.ln_failed_explanation1);
                break;
            case INVALIDATED:
                ((TextView) mView.findViewById(R.id.ln_result_title)).setText(R.string.ln_invalidated_title);
                ((TextView) mView.findViewById(R.id.ln_result_explanation1)).setText(R.string.ln_invalidated_explanation1);
                break;
            default:
                ((TextView) mView.findViewById(R.id.ln_result_title)).setText(R.string.ln_server_error_title);
                ((TextView) mView.findViewById(R.id.ln_result_explanation1)).setText(R.string.ln_server_error);
                break;

        }
    }

    private void retry() {
        // No event is sent if the fragment bus is not available.
        if (getFragmentBus() != null) {
            getFragmentBus().send(new STBusLNComplete(STBusLNComplete.RESTART));
        }
    }

    private void setupButtons() {
        TextView verifyBtn = (TextView) mView.findViewById(R.id.verify_btn);

        // FAILED_ATTEMPT and INVALIDATED share the retry action, while MAXIMUM_TRIES and every
        // other type show contact support.
        switch (mType) {
            case FAILED_ATTEMPT:
            case INVALIDATED:
                verifyBtn.setText(R.string.retry);
                verifyBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        retry();
                    }
                });
                break;
            case MAXIMUM_TRIES:
            default:
                verifyBtn.setText(R.string.contact_support);
                verifyBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        STMUtil.openEmailSupport(true, getActivity());
                    }
                });
                break;
        }
    }
}
