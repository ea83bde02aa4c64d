// Stand-in for React Native's ReactContext: the JS runtime is a native host that can't run here.
// It holds the app's native modules (for a host program acting as the JS side), the activity the
// React screens are shown in, and the one JS module the app asks for, RCTDeviceEventEmitter,
// which keeps and logs each event sent to JS (getSentEvents).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<Pair<String, Object>> mSentEvents = Collections.synchronizedList(new ArrayList<>());
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> {
        Log.i("ReactNativeJS", "event to JS: " + eventName + " " + data);
        mSentEvents.add(new Pair<>(eventName, data));
    };
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Only RCTDeviceEventEmitter is asked for. */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEventEmitter);
    }

    /** Events sent to JS so far, oldest first: (event name, data). */
    public List<Pair<String, Object>> getSentEvents() {
        return new ArrayList<>(mSentEvents);
    }

    /** Done by ReactInstanceManager when it builds the context from its packages. */
    public void addNativeModules(Collection<NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mNativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }
}
