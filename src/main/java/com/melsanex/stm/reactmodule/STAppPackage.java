/*
 * Supplies the app's own native modules to a React Native instance: createNativeModules builds a
 * fresh list of five bridge modules, each bound to the given context, and createViewManagers adds
 * no custom views. STReactActivity passes this package to its instance builder, so JavaScript
 * reaches these modules by the string each one returns from getName.
 */
package com.melsanex.stm.reactmodule;

import com.melsanex.stm.reactmodule.account.MyAccountNativeBridgeModule;
import com.melsanex.stm.reactmodule.group.GroupBridgeModule;
import com.melsanex.stm.reactmodule.login.LoginNativeBridgeModule;
import com.melsanex.stm.reactmodule.login.ResetPasswordNativeBridgeModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class STAppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new list and new module objects, so two instances never share a
        // module.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MyAccountNativeBridgeModule(reactContext));
        modules.add(new UserBridgeModule(reactContext));
        modules.add(new GroupBridgeModule(reactContext));
        modules.add(new LoginNativeBridgeModule(reactContext));
        modules.add(new ResetPasswordNativeBridgeModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
