// Stand-in for React Native's NativeModule: the JS runtime is a native host that can't run
// here; a host program reaches the app's modules by name or class through ReactContext.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
