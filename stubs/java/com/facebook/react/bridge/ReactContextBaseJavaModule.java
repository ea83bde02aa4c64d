// Stand-in for React Native's ReactContextBaseJavaModule: the JS runtime is a native host that
// can't run here; a module sees the context it was made with and its current activity.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule() {
        this(null);
    }

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /** Called by React Native when the JS instance that holds the module goes away. */
    public void onCatalystInstanceDestroy() {
    }
}
