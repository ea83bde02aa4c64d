// Stand-in for React Native's ReactFragment: the JS runtime is a native host that can't run here,
// so the fragment shows an empty ReactRootView. While resumed, its activity is the current
// activity of the app's React context, as in React Native.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactFragment extends Fragment {

    private static final String ARG_COMPONENT_NAME = "arg_component_name";
    private static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReactRootView rootView = new ReactRootView(requireContext());
        rootView.startReactApplication(getReactInstanceManager(), requireArguments().getString(ARG_COMPONENT_NAME),
                requireArguments().getBundle(ARG_LAUNCH_OPTIONS));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(getActivity());
    }

    /** No JS takes the back press, so the activity's default handling runs. */
    public boolean onBackPressed() {
        Activity activity = getActivity();
        if (activity instanceof DefaultHardwareBackBtnHandler) {
            ((DefaultHardwareBackBtnHandler) activity).invokeDefaultOnBackPressed();
        }
        return true;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) requireActivity().getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public static class Builder {

        private String mComponentName;
        private Bundle mLaunchOptions;

        public Builder setComponentName(String componentName) {
            mComponentName = componentName;
            return this;
        }

        public Builder setLaunchOptions(Bundle launchOptions) {
            mLaunchOptions = launchOptions;
            return this;
        }

        public ReactFragment build() {
            Bundle args = new Bundle();
            args.putString(ARG_COMPONENT_NAME, mComponentName);
            args.putBundle(ARG_LAUNCH_OPTIONS, mLaunchOptions);
            ReactFragment fragment = new ReactFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
