package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.ui.STBaseFragmentActivity;

/*
 * LoadingIndicatorFragment -- this fragment shows a spinning progress indicator.
 *
 * This fragment may be inserted into any fragment activity container in order to show progress or an
 * activity indicator.
 *
 */

public class LoadingIndicatorFragment extends STBaseFragment {

    // The view
    private View viewMain = null;

    // The activity
    private STBaseFragmentActivity mActivity = null;

    /**
     * Creates a new instance of {@link LoadingIndicatorFragment} whose view contains a spinner container
     * view and a prompt below it.
     * @param prompt Text to display below the spinner.
     * @return The new instance.
     */
    public static LoadingIndicatorFragment newInstance(String prompt) {
        // The prompt goes into the arguments so it survives recreation.
        LoadingIndicatorFragment f = new LoadingIndicatorFragment();

        // Set the incoming title parameter into this fragment's arguments.
        Bundle args = new Bundle();
        args.putString("prompt", prompt);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Save refs. to the activity.
        mActivity = (STBaseFragmentActivity) activity;
    }

    /**
     * Returns no view ID, unlike the quiz, result and sync-error screens.
     */
    @Override
    public CLConstants.CLView getCLViewID() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate a view.
        viewMain = inflater.inflate(R.layout.frag_activity_indicator, container, false);

        // Set title.
        TextView titleText = (TextView) viewMain.findViewById(R.id.activity_indicator_title);
        // A missing prompt leaves the title empty, since TextView shows null as empty text.
        titleText.setText(getArguments().getString("prompt"));

        // Rotate the spinner.
        ImageView spinner = (ImageView) viewMain.findViewById(R.id.activity_indicator_spinner);
        Animation anim = AnimationUtils.loadAnimation(getActivity(),
            R.animator.clockwise);
        // Animation starts only when both the spinner view and the animation exist. Without them
        // the title still shows, just without a spinner.
        if((spinner != null) && (anim != null)) {
            spinner.startAnimation(anim);
        }

        return viewMain;
    }

}
