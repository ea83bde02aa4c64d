/*
 * Exposes the current user to JavaScript under the module name "UserBridgeModule".
 * getCurrentUserInfo sends one map of profile fields through a callback, and the other two methods
 * read and write a single location-access flag. That flag is stored inverted in the
 * "directory_preferences" shared preferences as "user_declined_location_services", so each reader
 * negates it and the writer stores !isAllow.
 */
package com.melsanex.stm.reactmodule;

import android.util.Log;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class UserBridgeModule extends ReactContextBaseJavaModule {
    public UserBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UserBridgeModule";
    }

    @ReactMethod
    public void getCurrentUserInfo(Callback callback) {
        Log.d("UserInfo", "User Info- In the getUserInfo method");
        STUser user = STUser.getCurrentUser();
        WritableMap userInfo = new WritableNativeMap();
        userInfo.putString("firstName", user.getFirstName());
        userInfo.putBoolean("isEnterprise", user.isEnterprise());
        userInfo.putBoolean("isEmailVerified", user.isEmailVerified());
        // The email is lower-cased for JS, and a null email becomes "" rather than a null value.
        userInfo.putString("email",user.getemail()!=null? user.getemail().toLowerCase() : "");
        userInfo.putString("enterpriseName", user.getEnterpriseName());
        userInfo.putBoolean("isCommunityEnterprise", user.isCommunityEnterprise());

        // A missing preference reads as false, meaning not declined, so a user who was never asked
        // reports isAllowLocationAccess as true.
        boolean prevPreference = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", 0).
                getBoolean("user_declined_location_services", false);

        userInfo.putBoolean("isAllowLocationAccess", !prevPreference);



        callback.invoke(userInfo);
    }

    @ReactMethod
    public void isAllowLocationAccess(Callback callback){
        boolean prevPreference = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", 0).
                getBoolean("user_declined_location_services", false);


        callback.invoke(!prevPreference);
    }

    @ReactMethod
    public void setAllowLocationAccess(boolean isAllow) {

        STMUtil.trackAmplitudeEvent("LocationAccess:Tap");
        // commit() writes before returning, so a later read sees the new value; for example,
        // setAllowLocationAccess(false) stores true, and the next isAllowLocationAccess call
        // reports false.
        PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", 0).
                edit().
                putBoolean("user_declined_location_services", !isAllow).
                commit();
    }

}
