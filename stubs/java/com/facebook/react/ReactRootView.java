// Stand-in for React Native's ReactRootView: the JS runtime is a native host that can't run here,
// so the JS component is never drawn and the view stays empty.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        Log.i("ReactNative", "no JS runtime: " + moduleName + " " + initialProperties + " shows an empty view");
    }

    public void unmountReactApplication() {
        removeAllViews();
    }
}
