// Stand-in for React Native's WritableArray: the JS runtime is a native host that can't run here.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {

    void pushMap(WritableMap map);
}
