// Stand-in for react-native-device-info's RNDeviceInfo: the JS runtime is a native host that can't run here, and this
// package's modules and views serve only JS, so, like MainReactPackage, it hands out none.
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

public class RNDeviceInfo extends MainReactPackage {
}
