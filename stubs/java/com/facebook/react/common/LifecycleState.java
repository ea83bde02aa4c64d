// Stand-in for React Native's LifecycleState: the JS runtime is a native host that can't run here.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE
}
