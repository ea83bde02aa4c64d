// Stand-in for React Native's DefaultHardwareBackBtnHandler: the JS runtime is a native host that
// can't run here; with no JS to take a back press, React screens hand it straight to this.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
