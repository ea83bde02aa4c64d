// Stand-in for React Native's Callback: the JS runtime is a native host that can't run here; a
// host program passes its own Callback to hear what a module answers.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
