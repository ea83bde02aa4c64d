/*
 * Action sheet listing every Availability value. Picking one updates a supplied status TextView at
 * once, posts the busy minutes to the server and puts back the earlier text if the request errors.
 * Separately, the busy-until date is read from preferences and then the server, and the remaining
 * time is turned into a BusyInterval and written as "Available" or "Busy for ..." text.
 * setAvailabilityTextView must be called before any of this, since every path writes to that view.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.enums.Availability;
import com.melsanex.stm.enums.BusyInterval;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqGetBusyStatus;
import com.melsanex.stm.io.net.colleagues.NetReqSetBusyStatus;
import com.melsanex.stm.ui.custom.STActionSheet;
import com.melsanex.stm.ui.custom.STAlertDialog;

import java.util.Date;
import java.util.Timer;

public class AvailabilityFragment extends STActionSheet {

    protected AppCompatActivity mActivity;
    private TextView mAvailabilityTextView;
    /**
     * Bucket for the remaining busy time from the last update.
     */
    private BusyInterval mBusyInterval;
    /**
     * Text captured just before a new choice is shown, used to restore the view when the set
     * request errors.
     */
    private String mPreviousStatus;
    /**
     * End of the busy period; null makes updateBusyStatus fetch from the server first.
     */
    private Date mBusyUntilDate;
    /**
     * Cancelled when the user becomes available or picks a new status.
     */
    private Timer mStatusCheckTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity or this cast throws; the error dialog needs its
        // support fragment manager.
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void refreshUserBusyStatus() {
        fetchUserBusyStatus();
    }

    @Override
    public ListAdapter getAdapter() {
        // Rows follow Availability.values() order and each item id equals its position, which is
        // the id onAction receives.
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return Availability.values().length;
            }

            @Override
            public Object getItem(int i) {
                return Availability.values()[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) STAppControl.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = inflater.inflate(R.layout.dlg_action, null, false);
                }

                final TextView text = (TextView) view.findViewById(R.id.action_label);
                text.setText(Availability.values()[i].getDisplayString());

                return view;
            }
        };
    }

    @Override
    public void onAction(long id) {
        // An id of -1 means no row was chosen, so nothing changes.
        if (id != -1) {

            mPreviousStatus = mAvailabilityTextView.getText().toString();
            String[] statusArray = getResources().getStringArray(R.array.status_choices);
            // The same index reads status_choices and Availability.values(), so their orders must
            // match; id 2 picks the third string and the third value.
            String status = statusArray[(int) id];
            mAvailabilityTextView.setText(status);
            onAvailabilityChanged(Availability.values()[(int)id]);
        }
    }

    public void setAvailabilityTextView(TextView aAvailabilityView) {
        mAvailabilityTextView = aAvailabilityView;
    }

    private void fetchUserBusyStatus() {

        // The stored date is kept even if the request below fails, so later updateBusyStatus calls
        // still have something to show.
        mBusyUntilDate = STAppControl.getInstance().getPreferenceManager().getLastBusyStatusDate();

        NetReqGetBusyStatus netReqGetBusyStatus = new NetReqGetBusyStatus();
        netReqGetBusyStatus.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest request, Object response) {
                if (response != null) {
                    NetReqGetBusyStatus.GetBusyStatusResponse getBusyStatusResponse = (NetReqGetBusyStatus.GetBusyStatusResponse) response;
                    // Responses with a nonzero error code are ignored, leaving both the stored
                    // date and the text untouched.
                    if (getBusyStatusResponse.getError() == 0) {
                        Date returnDate = getBusyStatusResponse.getDate();
                        if (returnDate == null) {
                            // A missing date becomes now, so the remaining time is about zero.
                            returnDate = new Date();
                        }
                        STAppControl.getInstance().getPreferenceManager().setLastBusyStatusDate(returnDate);

                        mBusyUntilDate = returnDate;

                        updateBusyStatus();
                    }

                }
            }

            @Override
            public boolean onError(NetworkRequest request, STError stError) {
                return false;
            }
        });
        netReqGetBusyStatus.send();
    }

    /**
     * With no date this only starts a fetch, whose successful reply always sets a non-null date
     * and calls back here; for example, a date 30 minutes ahead gives a diff of 1,800,000 ms.
     */
    public void updateBusyStatus() {
        Date nowDate = new Date();
        if (mBusyUntilDate == null) {
            fetchUserBusyStatus();
        } else {
            long diff = mBusyUntilDate.getTime() - nowDate.getTime();
            mBusyInterval = BusyInterval.getBusyInterval(diff);

            String statusString = mBusyInterval.getStatusString(diff, false);
            // The exact "Available" string is left bare; any other interval text gets the "Busy
            // for " prefix.
            if (!statusString.equals("Available")) {
                statusString = "Busy for " + statusString;
            }
            mAvailabilityTextView.setText(statusString);
            if (mBusyInterval == BusyInterval.AVAILABLE) {
                if(mStatusCheckTimer != null)
                    mStatusCheckTimer.cancel();
            }
        }
    }

    public void onAvailabilityChanged(final Availability aAvailability) {

        // Stops any running check so it cannot overwrite the newly chosen status.
        if (mStatusCheckTimer != null) {
            mStatusCheckTimer.cancel();
        }

        EPOCLogger.v("Set busy for " + aAvailability.getMinutesBusy() + " minutes");

        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMChangeStatusView, CLConstants.CLControl.ChangeStatusButton, aAvailability.getDisplayString(), "status");

        NetReqSetBusyStatus netReqSetBusyStatus = new NetReqSetBusyStatus(aAvailability.getMinutesBusy());
        netReqSetBusyStatus.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest request, Object response) {
                Integer result = (Integer) response;
                // The null check comes before unboxing; a null or nonzero result shows a server
                // error dialog only while the activity is alive, and the displayed text is not
                // reverted here.
                if (response == null || result.intValue() != 0) {
                    if(mActivity != null && !mActivity.isFinishing()) {
                        new STAlertDialog.Builder(mActivity)
                                .addPositiveButton(R.string.ok)
                                .addText(mActivity.getResources().getString(R.string.ln_server_error))
                                .addTitle(mActivity.getResources().getString(R.string.ln_server_error_title))
                                .create().show(mActivity.getSupportFragmentManager(), "ActivityErrorAlert");
                    }
                }

            }

            @Override
            public boolean onError(NetworkRequest request, STError stError) {
                // Reverts the optimistic text, then lets the shared handler decide the return
                // value.
                mAvailabilityTextView.setText(mPreviousStatus);
                return handleError(stError, request);
            }
        });
        netReqSetBusyStatus.send();
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMChangeStatusView;
    }


}
