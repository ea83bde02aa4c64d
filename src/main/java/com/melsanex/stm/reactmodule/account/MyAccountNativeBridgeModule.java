/*
 * Lets JavaScript open the native account and settings screens. Most open methods log a named
 * analytics event tagged with the login mode, then launch an activity from the React context's
 * current activity through the private startActivity helper, sometimes with extras the target
 * screen reads. The terms and privacy links first try an external PDF viewer and fall back to an
 * in-app screen when no app can handle the intent. Every launch goes through getCurrentActivity(),
 * so these methods need a current activity at the moment JavaScript calls them.
 */
package com.melsanex.stm.reactmodule.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.MyProfileActivity;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.ui.PendingBlockedActivity;
import com.melsanex.stm.ui.PinSettingsActivity;
import com.melsanex.stm.ui.SettingsNotificationsActivity;
import com.melsanex.stm.ui.SimpleFragmentActivity;
import com.melsanex.stm.ui.TermsAndPolicyActivity;
import com.melsanex.stm.ui.VerifyEmailActivity;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;

public class MyAccountNativeBridgeModule extends ReactContextBaseJavaModule {
    public MyAccountNativeBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MyAccountNativeBridgeModule";
    }

    @ReactMethod
    public void openUserProfile() {

        logEvent("Profile:Tap");

        // Runs before the profile screen is launched, so whatever it sets up is in place when
        // MyProfileActivity starts.
        STAppControl.getInstance().initializeProviderDirectory();

         startActivity(MyProfileActivity.class, null);

    }

    @ReactMethod
    public void openPasscodeScreen() {
        logEvent("Passcode:Tap");

        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMGlobalSettingsView,
                CLConstants.CLControl.PasscodeButton);

        startActivity(PinSettingsActivity.class, null);

    }

    @ReactMethod
    public void openVerifyEmailScreen() {

        Bundle bundle = new Bundle();
        // These are the extras VerifyEmailActivity receives: mode 0, the in-app flag, and a
        // request for a code. Unlike most of the other openers, this one logs no event.
        bundle.putInt("mode", 0);
        bundle.putBoolean("isInApp", true);
        bundle.putBoolean("shouldRequestCode", true);

        startActivity(VerifyEmailActivity.class, bundle);
    }

    @ReactMethod
    public void openNotificationScreen() {

        logEvent("Notifications:Tap");

        // Below Android 8.0 there are no notification channels, so the app's own settings screen
        // opens. From 8.0 onward, the system channel-settings page opens for a channel whose id
        // equals the package name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startActivity(SettingsNotificationsActivity.class, null);
        } else {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getCurrentActivity().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, getCurrentActivity().getPackageName());
            getCurrentActivity().startActivity(intent);
        }
    }

    @ReactMethod
    public void openBlockedColleagueScreen() {
        logEvent("BlockedColleagues:Tap");

        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMGlobalSettingsView,
                CLConstants.CLControl.BlockedColleaguesButton);

        Bundle bundle = new Bundle();
        bundle.putInt("xtraColleagueFilterFlags", STDataConstants.FILTER_BLOCKED_ONLY);
        startActivity(PendingBlockedActivity.class, bundle);
    }

    @ReactMethod
    public void openDismmissedInvitationScreen() {
        logEvent("DismissedInvitations:Tap");

        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        startActivity(SimpleFragmentActivity.class, bundle);
    }

    @ReactMethod
    public void openSendFeedbackScreen() {
        logEvent("SendFeedback:Tap");
        // Send feedback and contact support make the same call with the same arguments and differ
        // only in the event name they log.
        STMUtil.openEmailSupport(true, getCurrentActivity());
    }

    @ReactMethod
    public void openContactSupportScreen() {
        logEvent("ContactSupport:Tap");
        STMUtil.openEmailSupport(true, getCurrentActivity());
    }

    @ReactMethod
    public void openTermsScreen() {
        logEvent("TermsOfUse:Tap");
        openPdfViewer(0);
    }

    @ReactMethod
    public void openPrivacyPolicyScreen() {
        logEvent("PrivacyPolicy:Tap");
        openPdfViewer(1);
    }


    /**
     * Adds "Mode" only when the current user's login mode is non-null, and always tags the event
     * with "Engine" set to "ReactNative".
     */
    private void logEvent(String str) {

        HashMap<String, Object> params = new HashMap<>();

        if (STUser.getCurrentUser().getLoginMode() != null)
            params.put("Mode", STUser.getCurrentUser().getLoginMode());

        params.put("Engine", "ReactNative");

        STMUtil.trackAmplitudeEvent(str, params);

    }

    @ReactMethod
    public STUser getCurrentUserInfo() {
        return STUser.getCurrentUser();
    }

    /**
     * The current activity serves both as the intent's context and as the starter; a null bundle
     * simply adds no extras.
     */
    private void startActivity(final Class cls, final Bundle bundle) {
        Intent intent = new Intent(getCurrentActivity(), cls);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        getCurrentActivity().startActivity(intent);
    }

    private void openPdfViewer(final int toc) {

        // For example, toc 1 resolves the privacy URL, which is opened with MIME type
        // application/pdf so that only apps able to show PDFs match the intent.
        final String toLink = getUrl(toc);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

        pdfIntent.setDataAndType(Uri.parse(toLink), "application/pdf");

        try {

            getCurrentActivity().startActivity(pdfIntent);

        } catch (ActivityNotFoundException e) {

            // Reached when no installed app handles the PDF intent; the same toc value is passed
            // to TermsAndPolicyActivity as "tocExtraKey".
            openTermsAndConditionScreen(toc);
        }

    }

    private void openTermsAndConditionScreen(final int toc) {

        Bundle bundle = new Bundle();

        bundle.putInt("tocExtraKey", toc);
        startActivity(TermsAndPolicyActivity.class, bundle);

    }

    // 0 = terms of use, 1 = privacy policy
    private String getUrl(final int whichDoc) {

        String link = "";

        // Any value other than 0 or 1 leaves the link as an empty string.
        switch (whichDoc) {

            case 0:
                link = STMUtil.getUrl(STMUtil.URL_TOC);
                break;

            case 1:
                link = STMUtil.getUrl(STMUtil.URL_PRIVACY);
        }

        return link;
    }

}
