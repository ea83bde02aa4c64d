// Stand-in for react-native-gesture-handler's RNGestureHandlerPackage: the JS runtime is a native host that can't run here, and this
// package's modules and views serve only JS, so, like MainReactPackage, it hands out none.
package com.swmansion.gesturehandler.react;

import com.facebook.react.shell.MainReactPackage;

public class RNGestureHandlerPackage extends MainReactPackage {
}
