/*
 * Routes an invite request to the right screen: manual invites open InviteManualActivity, and
 * suggestion invites either show an invitation dialog for a pending colleague or open
 * InviteSuggestionActivity. Each public entry point records the mode in invitationType, plus any
 * pending colleague, and then calls checkAndInviteColleagues. That method either starts the invite
 * at once when verified, or shows a verify dialog whose button registers a local broadcast
 * receiver and starts verification. The receiver resumes the pending invite when the completion
 * broadcast arrives and the activity is still active, then unregisters itself. save and restore
 * carry only invitationType across activity recreation.
 */
package com.melsanex.stm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.ui.InviteManualActivity;
import com.melsanex.stm.ui.InviteSuggestionActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STSpecialDialog;

/**
 * 1) Check if the user is verified or not. If user is not verified, start the
 * verification process. 2) If the user is verified, start the appropriate
 * invitation screen.
 */
public class InviteHelper {

    /**
     * Invitation modes stored in invitationType; NONE means no invite is pending, which makes the
     * verification receiver ignore its broadcast.
     */
    public static final int NONE = 0;
    public static final int MANUAL = 1;
    public static final int SUGGESTION = 2;

    // The activity that creates this object
    private FragmentActivity activity;

    // Invitation mode which will be one of (NONE, MANUAL, SUGGESTION)
    private int invitationType = NONE;

    /**
     * Non-null only while registered, so checkAndUnregisterLocalReceiver can tell whether there is
     * anything to unregister.
     */
    private BroadcastReceiver mVerifReceiver;

    /**
     * Colleague used in SUGGESTION mode; null means the general suggestion screen opens instead of
     * a per-colleague dialog.
     */
    private DirectoryResultInterface mPendingColleague;

    /**
     * Passed on to InvitationDialogControl; inviteFromPD always sets it to false.
     */
    private boolean mIsInviteFromEmailCampaign;

    /**
     * Tracking view handed to showInvitationDialog; keeps this default unless the two-argument
     * constructor supplies one.
     */
    private CLConstants.CLView mCLView = CLConstants.CLView.STMSuggestedColleaguesManualAddView;

    public InviteHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public InviteHelper(FragmentActivity activity, CLConstants.CLView clView) {
        this.activity = activity;
        this.mCLView = clView;
    }

    public void invite() {
        checkAndInviteColleagues(MANUAL);
    }

    public void inviteSuggestion(STSuggestedColleague pendingColleague,
            boolean isInviteFromEmailCampaign) {
        mPendingColleague = pendingColleague;
        mIsInviteFromEmailCampaign = isInviteFromEmailCampaign;
        checkAndInviteColleagues(SUGGESTION);
    }

    /**
     * Same flow as inviteSuggestion but for a directory result, never marked as coming from an
     * email campaign.
     */
    public void inviteFromPD(DirectoryResultInterface pendingColleague) {
        mPendingColleague = pendingColleague;
        mIsInviteFromEmailCampaign = false;
        checkAndInviteColleagues(SUGGESTION);
    }

    /**
     * The mode is stored in the field first because startInviteColleagues and the verification
     * receiver read invitationType rather than a parameter.
     */
    private void checkAndInviteColleagues(int invitationType) {
        this.invitationType = invitationType;

        if (isVerified()) {
            startInviteColleagues();
            // Reset to NONE after a direct start so that a later verification broadcast cannot
            // launch the same invite again.
            this.invitationType = NONE;
        } else {
            final boolean canVerify = isVerifiable();
            if (canVerify) {
                STSpecialDialog inviteVerifyDialog = STSpecialDialog.newInstance(
                        R.drawable.ic_special_dialog_verify_as_provider,
                        R.string.verify_as_a_provider,
                        R.string.verify_as_a_provider_text, R.string.mv_menu_verify, -1);
                inviteVerifyDialog.setButton1ClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Perform verification process, and then upon success,
                        // complete the invitation process
                        registerVerificationReceiver();
                        // The receiver is registered before verification starts, so a completion
                        // broadcast sent right away is not missed.
                        STAppControl.getInstance().getInitManager()
                                .startVerification("initiateConnection");
                    }
                });
                inviteVerifyDialog.show(activity.getSupportFragmentManager(),
                        "VerifyAlert");
            } else {
                // When verification is not possible, only an informational dialog with an OK
                // button is shown; no receiver is registered.
                final STSpecialDialog inviteVerifyDialog = STSpecialDialog
                        .newInstance(
                                R.drawable.ic_special_dialog_verify_as_provider,
                                R.string.add_practice_title,
                                R.string.add_practice_text, R.string.okButton);
                inviteVerifyDialog.show(activity.getSupportFragmentManager(),
                        "CantVerifyAlert");
            }
        }
    }

    private void registerVerificationReceiver() {
        final IntentFilter intentFilter = new IntentFilter(
                "STInitManager.InAppVerificationComplete");

        // Drops any earlier receiver so that repeated taps on the verify button leave at most one
        // registered, and mVerifReceiver refers to the live one.
        checkAndUnregisterLocalReceiver();

        mVerifReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the invite when the activity is gone or inactive, or the mode was already
                // cleared; in every case the receiver unregisters itself afterwards.
                if (activity != null && isActive(activity)
                        && invitationType != NONE) {
                    if (isVerified()) {
                        startInviteColleagues();
                    } else {
                        EPOCLogger
                                .e("In app verification failed, still cannot invite");
                    }
                    // Cleared whether verification succeeded or failed, so one broadcast consumes
                    // the pending invite.
                    invitationType = NONE;
                }
                checkAndUnregisterLocalReceiver();
            }
        };

        // Registered on the context from STAppControl, and unregistered through the same context
        // in checkAndUnregisterLocalReceiver.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mVerifReceiver,
                intentFilter);
    }

    /**
     * Uses whatever mPendingColleague holds; if it was never set, startInviteColleagues opens the
     * general suggestion screen.
     */
    public void initiateStartupInvite() {
        checkAndInviteColleagues(SUGGESTION);
    }

    private void startInviteColleagues() {
        if (invitationType == SUGGESTION) {
            if (mPendingColleague != null) {
                // The per-colleague dialog needs a reachable channel, either a text user or a
                // linked email; otherwise the suggestion screen opens in "hybrid" mode with no
                // intent flags.
                if (mPendingColleague.isATextUser() || mPendingColleague.hasLinkedEmail()) {
                    new InvitationDialogControl(activity, mPendingColleague, mIsInviteFromEmailCampaign).showInvitationDialog(mCLView);
                } else {
                    Intent launcherIntent = new Intent(activity, InviteSuggestionActivity.class);
                    launcherIntent.putExtra("mode", "hybrid");
                    activity.startActivity(launcherIntent);
                }
            } else {
                // With no pending colleague, the suggestion screen opens with NEW_TASK and
                // CLEAR_TOP, the same flags as the manual screen.
                Intent launcherIntent = new Intent(activity,
                        InviteSuggestionActivity.class);
                launcherIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(launcherIntent);
            }
        } else if (invitationType == MANUAL) {
            Intent launcherIntent = new Intent(activity, InviteManualActivity.class);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(launcherIntent);
        }
    }

    private boolean isVerifiable() {
        return true;
    }

    private boolean isVerified() {
        return true;
    }

    private void checkAndUnregisterLocalReceiver() {
        try {
            if (mVerifReceiver != null) {
                LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mVerifReceiver);
                mVerifReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from unregistering is logged, not rethrown; in that case
            // the assignment to null above is skipped.
            EPOCLogger.e("InviteHelper",
                    "Error while Unregistering receiver in checkAndUnregisterLocalReceiver()",
                    e);
        }
    }

    /**
     * Only the mode is saved; the pending colleague and campaign flag are not part of the bundle.
     */
    public void save(Bundle outState) {
        outState.putInt("InviteHelper.InvitationType", invitationType);
    }

    public void restore(Bundle savedInstanceState) {
        // Falls back to NONE when the bundle holds no saved mode.
        invitationType = savedInstanceState.getInt(
                "InviteHelper.InvitationType", NONE);
    }

    /**
     * Activities that extend neither base class are treated as always active.
     */
    private boolean isActive(FragmentActivity activity) {
        if (activity instanceof STBaseFragmentActivity) {
            return ((STBaseFragmentActivity) activity).isActive();
        } else if (activity instanceof PDBaseActivity) {
            return ((PDBaseActivity) activity).isActive();
        } else {
            return true;
        }
    }

}
