/*
 * Landing screen offering three ways in, plus an optional link to the login screen. Two of the
 * buttons record a tracked selection and post an STBusNotify on the host activity's fragment bus,
 * tagged with the public constants below; the host decides what to show next. The
 * use_athenaNet_btn button fetches a URL over the network and opens it with an ACTION_VIEW intent.
 * While that fetch runs, showProgress shows the ln_wait overlay and disables all three buttons.
 * Every view update is guarded by isActive(), because network callbacks can arrive after the view
 * is gone.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetANetUrl;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.util.STMUtil;

/**
 * Sign up landing page that contains a control to create a new Melsanex identity and a control to use an existing
 * Melsanex or Athenanet identity to sign in.
 */
public class CreateOrUseEpocFragment extends STBaseFragment {

    // Communication Channel Event-Tags
    public static final String CREATE_NEW_ACCOUNT = "CreateOrUseEpocFragment.create";
    /**
     * Receivers on the fragment bus should compare against these constants rather than literal
     * text, since this tag's prefix differs from the class name.
     */
    public static final String USE_EPOC_OR_ATHENANET_ACCOUNT = "CreateOrUseEpocOrAthenaNetFragment.use_epocOrAthenaNet";

    /**
     * The root view is kept so that formatLinks, showProgress, enableControls and openUrl can look
     * up child views after onCreateView returns.
     */
    private View mView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.frag_create_or_epoc, container, false);

        TextView mCreate = (TextView) mView.findViewById(R.id.create_btn);
        mCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Amplitude tracking.
                STMUtil.trackAmplitudeEvent("SignUp:Initiate");

                // The selection is recorded against this fragment's own view id (STMIntroPageView,
                // from getCLViewID) before the screen change is requested.
                STAppControl.getInstance().getSTCLTracker()
                        .trackSelectedControl(getCLViewID(), CLConstants.CLControl.CreateAccount);

                // Only the tag is sent; the host activity's bus receiver chooses the next screen.
                activity().getFragmentBus().send(new STBusNotify(CREATE_NEW_ACCOUNT));
            }
        });

        TextView mUseEpoc = (TextView) mView.findViewById(R.id.use_epoc_btn);
        mUseEpoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                STAppControl.getInstance().getSTCLTracker()
                        .trackSelectedControl(getCLViewID(), CLConstants.CLControl.MelsanexSignIn);

                activity().getFragmentBus().send(new STBusNotify(USE_EPOC_OR_ATHENANET_ACCOUNT));
            }

        });

        TextView mUseANetId = (TextView) mView.findViewById(R.id.use_athenaNet_btn);
        mUseANetId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Starts the URL fetch, which shows the wait overlay and disables the buttons
                // until a response or an error arrives.
                getANetUrl();

                // The login mode is set to 2 on every tap, whatever the result of the fetch.
                STAppControl.getInstance().setSelectedLoginMode(2);
            }

        });


        TextView tvLoginLink = (TextView) mView.findViewById(R.id.act_login_link);
        // The login link is optional in the layout; when it is absent, no listener is set.
        if (tvLoginLink != null) {
            tvLoginLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (getActivity() != null) {
                        // The host activity is finished before LoginActivity starts, so Back does
                        // not return to this screen.
                        getActivity().finish();
                    }

                    Intent intent = new Intent(getContext(), LoginActivity.class);

                    getContext().startActivity(intent);
                }
            });
        }

        formatLinks();

        return mView;
    }

    // Formats the links in the Create Or Use Epoc View.
    private void formatLinks() {

        TextView view = (TextView) mView.findViewById(R.id.learn_more);

        // The learn_more text is replaced with the span built by STMUtil.setSignUpLink;
        // LinkMovementMethod is what makes the link spans respond to taps.
        view.setText(STMUtil.setSignUpLink(mView.getContext()));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        // This id is reported with every control selection tracked from this screen.
        return CLConstants.CLView.STMIntroPageView;
    }

    private void getANetUrl() {
        // The progress state is entered before the request is sent, so the disabled buttons cannot
        // start a second fetch.
        showProgress(true);
        NetworkRequest req = new NetReqGetANetUrl().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(final NetworkRequest req, final Object response) {
                // The response's toString() is used as the URL; the page is opened before the
                // overlay is hidden.
                openUrl(response.toString());
                showProgress(false);
                return;
            }

            @Override
            public boolean onError(final NetworkRequest req, final STError error) {
                showProgress(false);
                // The overlay is cleared first, then the error is passed to the base class's
                // handleError, whose result is returned unchanged.
                return handleError(error, req);
            }
        });
        req.send();
    }

    private void showProgress(boolean progress) {
        // Skipped once the fragment is inactive, because mView's children may no longer be on
        // screen.
        if (isActive()) {
            mView.findViewById(R.id.ln_wait).setVisibility(progress ? View.VISIBLE : View.GONE);
            enableControls(!progress);
        }
    }

    private void enableControls(boolean enable) {
        if (isActive()) {
            mView.findViewById(R.id.create_btn).setEnabled(enable);
            mView.findViewById(R.id.use_epoc_btn).setEnabled(enable);
            mView.findViewById(R.id.use_athenaNet_btn).setEnabled(enable);
        }
    }

    private void openUrl(final String aUrl) {

        // Verify that the view is still alive and active.
        if (isActive()) {

            // Ensure that the backend did return a URL.
            if (aUrl != null) {

                // Create a new intent to load the URL for the user.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with a parsed Uri lets the system pick an app that can open the
                // address.
                i.setData(Uri.parse(aUrl));
                startActivity(i);

            } else {

                // The backend returned no SSO URL; log it.
                EPOCLogger.e("CreateOrUseEpocFragment :  AthenaNet SSO Url is null");
            }

        } else { // The view isn't active anymore; log it.

            // When the fragment is inactive, nothing is opened; only this log line is written.
            EPOCLogger.e("CreateOrUseEpocFragment :  CreateOrUseEpocFragment is not available");
        }
    }

}
