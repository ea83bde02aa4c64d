/*
 * Keeps server-side feature toggles as booleans in the config preferences. fetchInternalToggles
 * sends a NetReqGetInternalToggle and, on success, writes a value for each name in toggles;
 * isToggleOn reads one back and gives false before any fetch has succeeded.
 */
package com.melsanex.stm.io.net;

import android.content.SharedPreferences;

import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.io.net.auth.NetReqGetInternalToggle;

import java.util.HashMap;

public class STConfigManager { 

    private STPreferences prefs = null;


    public static final String ATEXT_PAGINATION = "ENABLE_ATEXT_ANDROID_PAGINATION";
    public static final String ATEXT_LOGIN_ENHANCEMENTS_ANDROID = "ATEXT_LOGIN_ENHANCEMENTS";
    public static final String ATEXT_PERFORMANCE_EVENTS_LOGIN = "ATEXT_PERFORMANCE_EVENTS_LOGIN";
    public static final String ATEXT_ANET_IDP_URL = "ANET_IDP_URL";

    /**
     * Only these names are stored; any other keys in the server map are ignored.
     */
    public static final String[] toggles = {
            ATEXT_LOGIN_ENHANCEMENTS_ANDROID, ATEXT_PERFORMANCE_EVENTS_LOGIN, ATEXT_ANET_IDP_URL,  ATEXT_PAGINATION
    };


    public STConfigManager() {
		prefs = new STPreferences();
	}


    private void setInternalToggleMap(HashMap<String, String>map){
        SharedPreferences.Editor editor = prefs.getConfig().edit();
        for (String toggle: toggles) {
            // A toggle missing from the map is stored as false; values go through
            // Boolean.parseBoolean, so only a case-insensitive "true" turns one on.
            editor.putBoolean(toggle, map.containsKey(toggle) ? Boolean.parseBoolean(map.get(toggle)) : false);
        }
        // commit writes synchronously on the calling thread, which here is the main thread that
        // runs the listener.
        editor.commit();

    }

    public boolean isToggleOn(String toggle){
        return prefs.getConfig().getBoolean(toggle, false);
    }


    public void fetchInternalToggles(){
        // sendUnique(null) skips the fetch while a toggle request is already waiting in the queue.
        new NetReqGetInternalToggle().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest request, Object responseObject) {
                HashMap<String, String> resultMap = (HashMap<String, String>) responseObject;
                if (resultMap != null) {
                    setInternalToggleMap(resultMap);
                }
            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                // Returning false with a null error handler drops the error, so the stored toggles
                // keep their previous values.
                return false;
            }
        }).
                sendUnique(null);
    }

}
