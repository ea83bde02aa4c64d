/*
 * Camera fragment that keeps a typed reference to its host activity, set in onAttach; the cast
 * fails for any other host.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;

import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.wrappers.CwacCameraFragmentWrapper;

/**
 * Base fragment for the Cwac camera
 */

public class STCameraFragment extends CwacCameraFragmentWrapper {

    STBaseFragmentActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
    }
}
