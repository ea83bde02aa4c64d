// Stand-in for react-native-screens's RNScreensPackage: the JS runtime is a native host that can't run here, and this
// package's modules and views serve only JS, so, like MainReactPackage, it hands out none.
package com.swmansion.rnscreens;

import com.facebook.react.shell.MainReactPackage;

public class RNScreensPackage extends MainReactPackage {
}
