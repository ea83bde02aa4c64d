// Stand-in for React Native's DeviceEventManagerModule: the JS runtime is a native host that can't
// run here. Only its RCTDeviceEventEmitter type is used; ReactContext.getJSModule hands out one
// that keeps and logs what is sent.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
