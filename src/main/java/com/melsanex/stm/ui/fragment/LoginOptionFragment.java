/*
 * Builds the login-choice screen, where each of three buttons records a login mode and a "Login"
 * start time before starting its own path. The aText/EPOC button notifies the activity over the
 * fragment bus, and the SSO button asks it to show the SSO login fragment. The aNet button first
 * fetches a URL from the network and then opens it in an external browser. Depending on a feature
 * toggle, that URL is either returned as-is or built from an IDP URL plus a code challenge whose
 * params are stored on the init manager. While a request is in flight, a wait view is shown and
 * all three buttons are disabled.
 */
package com.melsanex.stm.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.data.model.STSSOLoginParams;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetANetUrl;
import com.melsanex.stm.io.net.regpro.NetReqGetAnetIDPURL;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.util.STMUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class LoginOptionFragment extends STBaseFragment {

    /**
     * Payload of the STBusNotify the aText/EPOC button sends on the activity's fragment bus;
     * anything reacting to that notice has to compare against this same string.
     */
    public static final String LAUNCH_LOGIN_ACTIVITY = "launchLoginActivity";
    /**
     * Root of the inflated layout, set in onCreateView; showProgress and enableControls look up
     * their views through it, so they depend on onCreateView having run first.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_login_option, container, false);
        LinearLayout athenaNet = mView.findViewById(R.id.use_athenanet_btn);
        LinearLayout atextOrEpoc = mView.findViewById(R.id.use_atext_or_epoc_btn);
        LinearLayout sso = mView.findViewById(R.id.use_sso_btn);

        athenaNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // aNet is selected here
                STAppControl.getInstance().setSelectedLoginMode(2);
                // With the toggle on, the aNet login URL mode is 2 and the URL comes from the IDP
                // request, which adds a code challenge; with it off, the mode is 1 and the plain
                // aNet SSO URL request is used.
                if(STAppControl.getInstance().isToggleOn("ANET_IDP_URL")){
                    STAppControl.getInstance().setAnetLoginUrl(2);
                    getAnetIDPURL();
                }else {
                    STAppControl.getInstance().setAnetLoginUrl(1);
                    getAthenaNetSSOUrl();
                }

                // Recorded after the request has been handed to send(), so the start time covers
                // the network round trip and the browser step.
                STAppControl.getInstance().setStartTime("Login");
            }
        });

        atextOrEpoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // aText is selected here
                STAppControl.getInstance().setSelectedLoginMode(1);
                // Unlike the other two buttons, this one sends on the activity's bus rather than
                // through sendBusEvent.
                activity().getFragmentBus().send(new STBusNotify(LAUNCH_LOGIN_ACTIVITY));
                logEvent("Login:Initiate", "Atext", null);
                STAppControl.getInstance().setStartTime("Login");
            }
        });

        sso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBusEvent(new STBusShowLoginFrag(LoginActivity.SCREEN_SSO));
                //sSo is selected here
                STAppControl.getInstance().setSelectedLoginMode(3);
                logEvent("Login:Initiate", "SSO", null);
                STAppControl.getInstance().setStartTime("Login");
            }
        });

        TextView versionName = mView.findViewById(R.id.use_atext_version);
        // If no version is available, the text view keeps whatever the layout defines.
        if (STMUtil.getAppVersion() != null) {
            versionName.setText("Version " + STMUtil.getAppVersion());
        }

        return mView;
    }

    /**
     * Builds the analytics params with "Mode" first and the extra map merged over it, so an extra
     * "Mode" entry would replace the given mode; e.g. ("Login:Initiate", "aNet", {AnetUrl: u})
     * sends {Mode: aNet, AnetUrl: u}.
     */
    private void logEvent(String event, String mode, HashMap<String, Object> hashMap) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Mode", mode);

        if (hashMap != null) params.putAll(hashMap);

        STMUtil.trackAmplitudeEvent(event, params);
    }

    /**
     * Shows or hides the wait view and sets the buttons to the opposite state, so nothing can be
     * tapped twice while a request runs; does nothing when isActive() is false.
     */
    private void showProgress(boolean state) {
        if (isActive()) {
            View wait = mView.findViewById(R.id.ln_wait);

            wait.setVisibility(state ? View.VISIBLE : View.GONE);
            enableControls(!state);
        }
    }

    /**
     * Looks each button up again by id rather than keeping references, so it relies only on mView.
     */
    private void enableControls(boolean state) {
        if (isActive()) {
            mView.findViewById(R.id.use_athenanet_btn).setEnabled(state);
            mView.findViewById(R.id.use_atext_or_epoc_btn).setEnabled(state);
            mView.findViewById(R.id.use_sso_btn).setEnabled(state);
        }
    }

    /**
     * Requests the IDP and token URLs, then opens the IDP URL with the code-challenge parameters
     * added; on error, progress is hidden and handling is passed to the base fragment's
     * handleError.
     */
    private void getAnetIDPURL() {
        // move to connecting
        showProgress(true);
        // create network request
        new NetReqGetAnetIDPURL().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public boolean onError(NetworkRequest req, STError error) {
                showProgress(false);
                return LoginOptionFragment.this.handleError(error, req);
            }

            @Override
            public void onSuccess(NetworkRequest req, Object resp) {
                showProgress(false);
                String aNetIDPURL = null;
                String aNetOktaURL = null;
                Log.e(LoginOptionFragment.class.getSimpleName() + " : ", resp.toString());
                // The response is expected to be a map of strings; both keys are looked up with
                // containsKey, so a missing key becomes null rather than failing.
                HashMap<String, String> responseMap = (HashMap<String, String>) resp;
                aNetIDPURL = responseMap.containsKey("ssoURL") ? responseMap.get("ssoURL") : null;
                aNetOktaURL = responseMap.containsKey("oktaTokenURL") ? responseMap.get("oktaTokenURL") : null;
                // If either URL is absent, or the built URL is not valid, nothing opens and no
                // message is shown; the only visible result is the hidden progress view.
                if (aNetIDPURL != null && aNetOktaURL != null){
                    String appendUrl = checkForOktaAndReturnUrl(aNetIDPURL , aNetOktaURL);
                    if (URLUtil.isValidUrl(appendUrl)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(appendUrl));
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no installed app can handle ACTION_VIEW for this URI;
                            // the user gets a toast instead of a crash.
                            Toast.makeText(getContext(), "Url scheme is not correct to open in any browser", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }).send();
    }

    /**
     * Returns the IDP URL with code_challenge, code_challenge_method=S256 and client_id appended,
     * as in the PKCE authorization-code flow. The redirect_uri read from the IDP URL's own query
     * goes into STSSOLoginParams along with both URLs. If either checked exception is thrown, the
     * method returns the unmodified IDP URL.
     */
    private String checkForOktaAndReturnUrl(String aNetIDPURL, String aNetOktaURL) {
        String complete = aNetIDPURL;
        try {
            Uri uri = Uri.parse(aNetIDPURL);
            String redirectUri = uri.getQueryParameter("redirect_uri");
            STSSOLoginParams stssoLoginParams = new STSSOLoginParams(true, aNetIDPURL, aNetOktaURL, redirectUri);
            // If this throws, the params are never stored on the init manager and the catch blocks
            // leave complete as the bare IDP URL.
            String embedString = stssoLoginParams.generateCodeChallenge();

            /*Setting Params in InitManager*/
            STAppControl.getInstance().getInitManager().setSsoLoginParams(stssoLoginParams);

            complete = aNetIDPURL + "&code_challenge=" + embedString + "&code_challenge_method=S256&client_id=" + STMUtil.getOktaClientId();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return complete;
    }

    /**
     * Fetches the aNet SSO URL, logs the attempt with either the URL or the error, and opens the
     * URL in a browser.
     */
    private void getAthenaNetSSOUrl() {
        // move to connecting
        showProgress(true);

        // create network request
        new NetReqGetANetUrl().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public boolean onError(NetworkRequest req, STError error) {
                HashMap<String, Object> hashMap = new HashMap<>();
                // The error object itself goes into the analytics map under "ErrorReason".
                hashMap.put("ErrorReason", error);
                logEvent("Login:Initiate", "aNet", hashMap);

                showProgress(false);
                return LoginOptionFragment.this.handleError(error, req);
            }

            @Override
            public void onSuccess(NetworkRequest req, Object resp) {
                // A null response becomes an empty string, which fails URLUtil.isValidUrl in
                // openUrl and is logged rather than opened.
                String url = resp != null ? resp.toString() : "";

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("AnetUrl", url);
                logEvent("Login:Initiate", "aNet", hashMap);
                openUrl(url);
                // Progress is hidden only after openUrl returns, so the buttons stay disabled
                // until the browser intent has been started or has failed.
                showProgress(false);
            }

        }).send();
    }

    /**
     * Starts a browser for the URL only while the fragment is active and the URL passes
     * URLUtil.isValidUrl; every other case is written to EPOCLogger, and a failed intent shows a
     * toast.
     */
    private void openUrl(String url) {
        if (isActive()) {
            if (url != null && URLUtil.isValidUrl(url)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Url scheme is not correct to open in any browser", Toast.LENGTH_SHORT).show();
                }
            } else {
                EPOCLogger.e(LoginOptionFragment.class.getSimpleName() + " :  AthenaNet SSO Url is not valid");
            }
        } else {
            EPOCLogger.e(LoginOptionFragment.class.getSimpleName() + " :  LoginOptionFragment is not available");
        }
    }
}
