// Stand-in for Facebook's SoLoader: it loads React Native's native libraries, and the React Native
// stand-ins here are plain Java with none to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
