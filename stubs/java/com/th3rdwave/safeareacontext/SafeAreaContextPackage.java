// Stand-in for react-native-safe-area-context's SafeAreaContextPackage: the JS runtime is a native host that can't run here, and this
// package's modules and views serve only JS, so, like MainReactPackage, it hands out none.
package com.th3rdwave.safeareacontext;

import com.facebook.react.shell.MainReactPackage;

public class SafeAreaContextPackage extends MainReactPackage {
}
