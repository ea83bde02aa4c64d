/*
 * Hosts a React Native screen inside an Android activity. onCreate reads the screen name from the
 * launching intent, builds one ReactInstanceManager and one ReactRootView, starts the JS app "App"
 * with that name as an initial prop, and sets the root view as the content. The pause, resume and
 * destroy callbacks pass the activity's lifecycle on to the manager, and destroy also unmounts the
 * root view. All of these callbacks rely on onCreate having built both objects first.
 */
package com.melsanex.stm.reactmodule;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import java.util.Arrays;

public abstract class STReactActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
    private ReactInstanceManager mReactInstanceManager;

    private ReactRootView mReactRootView;

    /**
     * Set in onCreate before the instance is built, because getIntialProperties reads it; it is
     * null when the intent carries no "screenName" extra.
     */
    private String screenName;

    public static final int OVERLAY_PERMISSION_REQ_CODE = 1235;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent names the JS screen, as the React launch options do elsewhere.
        screenName = getIntent().getStringExtra("screenName");
        onCreatePostPermissionCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactInstanceManager.onHostPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing this activity as the DefaultHardwareBackBtnHandler sends unhandled back presses
        // to its invokeDefaultOnBackPressed, which this abstract class leaves for concrete
        // subclasses to supply.
        mReactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactInstanceManager.onHostDestroy(this);
        mReactRootView.unmountReactApplication();
    }

    private void onCreatePostPermissionCheck() {
        mReactRootView = new ReactRootView(this);

        // JS loads from the bundled asset because developer support is off. Only the packages
        // listed here give native modules to this instance; STAppPackage gives the app's own.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(Arrays.asList(new ReactPackage[]{
                        new MainReactPackage(),
                        new RNGestureHandlerPackage(),
                        new RNDeviceInfo(),
                        new SafeAreaContextPackage(),
                        new STAppPackage()
                }))
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .build();
        // react-native call
        mReactRootView.startReactApplication(mReactInstanceManager, "App", getIntialProperties());

        setContentView(mReactRootView);
    }


    /**
     * Wraps screenName in a Bundle that the JS root component receives as its initial prop
     * "screenName".
     */
    private Bundle getIntialProperties() {
        Bundle initialProperties = new Bundle();
        initialProperties.putString("screenName", screenName);
        return initialProperties;
    }
}
