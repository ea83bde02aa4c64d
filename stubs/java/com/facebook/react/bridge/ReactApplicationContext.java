// Stand-in for React Native's ReactApplicationContext: the JS runtime is a native host that can't
// run here; see ReactContext.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
