/*
 * Lets the user pick one of three passcode options and records the choice. The first button asks
 * for agreement in a dialog and stores preference 2 only if the user agrees. The second button
 * opens PinInstructionsActivity for a result. The third stores preference 3, but only when the
 * network is connected. An OK result from the instructions screen only arms mIsDialogShow; the
 * confirmation dialog appears later, when a bus notification with the text "Post resume" arrives.
 * setPinPreference saves the choice on the current user, advances the init manager and reports the
 * option to the server.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.ui.PinInstructionsActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.user.STUser;

import java.util.HashMap;
import java.util.Map;

public class PinOptionsFragment extends STBaseFragment {

    private static final String ALERT_PIN_CONFIRM = "alertPinConfirm";
    /**
     * Request code for PinInstructionsActivity; onActivityResult matches on it to arm the deferred
     * confirmation dialog.
     */
    private static final int ACT_PIN_INSTRUCTIONS = 3002;

    /**
     * Tracking payload for the button clicks, rebuilt on every click; confirmPinUsage uses its own
     * local map instead.
     */
    private Map<String, Object> map;

    private View mView = null;
    private STBaseFragmentActivity mActivity = null;
    /**
     * True while a confirmation dialog is pending after the instructions screen returned OK. It is
     * cleared in onCreateView so a new view starts with nothing pending, and onPostResume consumes
     * it.
     */
    private boolean mIsDialogShow = false;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mIsDialogShow = false;
        mView = inflater.inflate(R.layout.frag_pin_options, container, false);

        setupUI();
        setupBus();
        return mView;
    }

    // Bus connections
    private void setupBus() {
        // Only a notification whose text is exactly "Post resume" triggers the pending-dialog
        // check; other texts are ignored, and the receiver always returns null.
        registerBusReceiver(new STBusNotify(), new STBusReceiver() {

            @Override
            public Object onReceive(Object object) {
                String msg = ((STBusNotify) object).getText();
                if (msg.equals("Post resume")) {
                    onPostResume();
                }
                return null;
            }
        });
    }

    @Override
    public CLView getCLViewID() {
        return CLView.STMPasscodeSetupView;

    }

    //region private methods
    private void setupUI() {

        Button useExist = (Button) mView.findViewById(R.id.pin_opt_use_exist);
        useExist.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Mode 1 sets no preference directly; setPinPreference(2) runs only if the user
            	// agrees in the dialog.
            	map = new HashMap<String, Object>();
            	map.put("Mode", 1);
            	STAppControl.getInstance().getSTCLTracker().trackSelected(CLView.STMPasscodeSetupView, map);
                confirmPinUsage();
            }
        });

        Button create_m_pwd = (Button) mView.findViewById(R.id.pin_opt_create_mobile);
        create_m_pwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mode 2 stores no preference here; the activity's result comes back through
                // onActivityResult under ACT_PIN_INSTRUCTIONS.
                Intent intent = new Intent(mActivity, PinInstructionsActivity.class);
                startActivityForResult(intent, ACT_PIN_INSTRUCTIONS);
                
                map = new HashMap<String, Object>();
            	map.put("Mode", 2);
            	STAppControl.getInstance().getSTCLTracker().trackSelected(CLView.STMPasscodeSetupView, map);
            }
        });

        Button create_epoc_pwd = (Button) mView.findViewById(R.id.pin_opt_create_stm);
        create_epoc_pwd.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // When offline, the error alert is shown and no preference is stored, tracked or
                // reported.
                if (EPOCBaseNetwork.isConnected()) {

                    setPinPreference(3);
                    map = new HashMap<String, Object>();
                	map.put("Mode", 3);
                	STAppControl.getInstance().getSTCLTracker().trackSelected(CLView.STMPasscodeSetupView, map);
                	STAppControl.getInstance().setNavigatedFromPinScreen(1);
                } else {

                    activity().showErrorAlert(getResources().getString(R.string.ln_no_network), getResources().getString(R.string.ln_server_error_title));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {

        // Any other request code, or a cancelled result, leaves the flag false, so no dialog
        // follows.
        if (req == ACT_PIN_INSTRUCTIONS && resultCode == Activity.RESULT_OK) {

            mIsDialogShow = true;
        }
    }

    private void confirmPinUsage() {

        // If the fragment is no longer active, no dialog is built or shown.
        if (!isActive()) {

            return;
        }
        // This local map shadows the field. It starts as Mode 1 and gets Agreement set to Yes or
        // No by whichever button is pressed.
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Mode", 1);
        STAlertDialog.Builder builder = new STAlertDialog.Builder(getActivity());
        STAlertDialog confirmDlg = builder.addText(R.string.pin_usage_confirm).addPositiveButton(R.string.agree).addNegativeButton(R.string.cancel).create();
        confirmDlg.setPositiveButtonListener(new View.OnClickListener() {
            public void onClick(View v) {

                setPinPreference(2);
                
                map.put("Agreement", "Yes");
                STAppControl.getInstance().getSTCLTracker().trackSelected(CLView.STMPasscodeSetupView, map);
            }
        });
        confirmDlg.setNegativeButtonListener(new View.OnClickListener() {
            public void onClick(View v) {

            	map.put("Agreement", "No");
            	STAppControl.getInstance().getSTCLTracker().trackSelected(CLView.STMPasscodeSetupView, map);
            }
        });

        confirmDlg.show(getActivity().getSupportFragmentManager(), ALERT_PIN_CONFIRM);
    }

    private void setPinPreference(int pref) {

        STUser user = STUser.getCurrentUser();
        if (user != null) {

            user.setPinPref(pref);
        }

        // The init flow advances even when there is no current user and the preference was not
        // stored.
        STAppControl.getInstance().getInitManager().goNextStep(activity());

        // The reported value maps the preference: 2 (existing passcode after agreeing) sends 1,
        // and 3 from the third button sends 2.
        NetReqReportPinOption req = new NetReqReportPinOption(pref == 2 ? 1 : 2);
        req.send();
    }

    private void onPostResume() {
        // check if do need to show alert dialog
        if (mIsDialogShow) {

            // Clearing the flag before showing the dialog means a repeated "Post resume"
            // notification does not open a second one.
            mIsDialogShow = false;
            confirmPinUsage();
        }
    }
}
