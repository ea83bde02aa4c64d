// Stand-in for React Native's ViewManager: the JS runtime is a native host that can't run here,
// so no native view is ever made for JS; the type stays for ReactPackage.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
