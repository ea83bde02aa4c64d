/*
 * Shows a prompt screen whose install text, when tapped, records the tap with the tracker and
 * opens the app's store listing through a market: URI. If no activity handles market: links, it
 * opens the store's web search page instead. getCLViewID names this screen for the tracker.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.STBaseFragmentActivity;

public class GetMelsanexFragment extends STBaseFragment {

    public static final String WELCOME_FRAGMENT_DONE = "WelcomeFragment.Done";

    private View viewMain = null;
    private STBaseFragmentActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity or this cast throws; the click handler
        // launches intents through it.
        mActivity = (STBaseFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        viewMain = inflater.inflate(R.layout.frag_no_melsanex, container, false);

        TextView textInstallForFree = (TextView) viewMain.findViewById(R.id.install_for_free);
        textInstallForFree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), CLConstants.CLControl.AppStoreButton);
                // market: URIs need an installed store app; without one, startActivity throws
                // ActivityNotFoundException and the https URL is opened in a browser.
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melsanex" )));
                } catch (ActivityNotFoundException anfe) {
                    EPOCLogger.e("GetMelsanexFragment", "ActivityNotFoundException while launching melsanex", anfe);
                    mActivity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=Melsanex")));
                }
            }
        });

        return viewMain;
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        // The view id reported with the tap event above and to anything else asking for this
        // fragment's tracking id.
        return CLConstants.CLView.STMEssentialsDownloadView;
    }

}
