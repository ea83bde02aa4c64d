// Stand-in for React Native's Arguments: the JS runtime is a native host that can't run here;
// maps are the Java-backed WritableNativeMap.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
