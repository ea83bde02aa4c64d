/*
 * Shows the terms of service in a bottom-sheet header with a checkmark and continue and cancel
 * buttons. Continue is enabled only while the checkmark is set. Each button sends its outcome as
 * an STBusNotify string, clears isCancel and hides the header. onDestroy sends a dismiss
 * notification when neither button was used, and view appearance and disappearance are tracked
 * when a tracker exists.
 */
package com.melsanex.stm.ui.fragment;

import android.animation.Animator;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.wrappers.STCLTrackManager;

public class TosBottomActionSheet extends STBottomSheetFragment implements
        Animator.AnimatorListener {

    /**
     * The strings carried by STBusNotify: accepted or rejected from the buttons, and dismiss from
     * onDestroy.
     */
    public final static String TOS_ACCEPTED_NOTIFY = "TosBottomActionSheet.TosAccepted";
    public final static String TOS_REJECTED_NOTIFY = "TosBottomActionSheet.TosRejected";
    public final static String TOS_DISMISS = "TosBottonSheet.TosDismiss";

    private boolean isChecked = false;
    private View mHeader;
    private View mView;

    /**
     * Starts true; both buttons set it false, so only leaving without a button press counts as a
     * dismissal.
     */
    private boolean isCancel = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The sheet's base class builds the view; the appearance is tracked only when a tracker is
        // available.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        STCLTrackManager trackingManager = STAppControl.getInstance()
                .getSTCLTracker();
        if (trackingManager != null) {
            trackingManager.trackViewAppeared(CLConstants.CLView.STMAgreementView);
        }

        return mView;
    }

    @Override
    public View getHeaderView(ViewGroup container) {

        // The header is inflated on each call and setupUI rewires its listeners.
        mHeader = LayoutInflater.from(getActivity()).inflate(
                R.layout.sheet_tos, container, false);

        // Tapping the header hides it.
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getSheet().hideHeader(TosBottomActionSheet.this);
            }
        });
        setupUI();

        return mHeader;
    }

    private void setupUI() {

        TextView tosText = (TextView) mHeader.findViewById(R.id.confinfo_tos);
        tosText.setText(STMUtil.setupTermsText(getActivity()));
        tosText.setMovementMethod(LinkMovementMethod.getInstance());

        // Starting unchecked keeps continue disabled until the user taps the checkmark.
        setChecked(false);

        mHeader.findViewById(R.id.checkmark).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setChecked(!isChecked);
                    }
                });

        mHeader.findViewById(R.id.continue_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before hiding the header, so onDestroy will not also
                        // send a dismissal.
                        isCancel = false;
                        sendBusEvent(new STBusNotify(TOS_ACCEPTED_NOTIFY));
                        getSheet().hideHeader(TosBottomActionSheet.this);
                        STCLTrackManager trackingManager = STAppControl.getInstance().getSTCLTracker();
                        if (trackingManager != null) {
                            trackingManager.trackSelectedControl(CLConstants.CLView.STMAgreementView
                                    , CLConstants.CLControl.ContinueButton);
                        }
                    }
                });

        mHeader.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancel = false;
                        sendBusEvent(new STBusNotify(TOS_REJECTED_NOTIFY));
                        getSheet().hideHeader(TosBottomActionSheet.this);
                        STCLTrackManager trackingManager = STAppControl.getInstance().getSTCLTracker();
                        if (trackingManager != null) {
                            trackingManager.trackSelectedControl(CLConstants.CLView.STMAgreementView
                                    , CLConstants.CLControl.CancelButton);
                        }
                    }
                });
    }

    // Layout Listener
    @Override
    public void onLayoutComplete() {
        // The header is shown only once the sheet's layout has completed.
        getSheet().showHeader();
    }

    // Fragment life cycle management
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        // Dismisses when an animation this listener observes ends. Allowing state loss avoids a
        // failure if the state has already been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }

    @Override
    public void onAnimationStart(Animator arg0) {
    }

    /**
     * The parameter shadows the field. The field, the checkmark image and the continue button's
     * enabled state all follow it.
     */
    private void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        if (this.isChecked) {
            ((ImageView) mHeader.findViewById(R.id.checkmark))
                    .setImageResource(R.drawable.checkmark_checked);
        } else {
            ((ImageView) mHeader.findViewById(R.id.checkmark))
                    .setImageResource(R.drawable.checkmark_unchecked);
        }

        mHeader.findViewById(R.id.continue_btn).setEnabled(isChecked);
    }

    @Override
    public void onDestroy() {
        // For example, tapping the header hides it without touching either button, so isCancel
        // stays true and TOS_DISMISS is sent.
        if(isCancel) {
            sendBusEvent(new STBusNotify(TOS_DISMISS));
        }

        STCLTrackManager trackingManager = STAppControl.getInstance().getSTCLTracker();
        if (trackingManager != null) {
            trackingManager.trackViewDisappeared(CLConstants.CLView.STMAgreementView);
        }
        super.onDestroy();
    }
}
