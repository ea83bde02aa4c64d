// Stand-in for React Native's ReactApplication: the JS runtime is a native host that can't run
// here; the application hands out its ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
