// Stand-in for Mixpanel's MixpanelAPI: the served Mixpanel versions lack the API the app calls, and
// the analytics service isn't here. One instance per token keeps its super properties and the
// events tracked (each with the super properties merged in) until flush, which logs and drops them.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final String token;
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> queue = new ArrayList<>();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        JSONObject all = new JSONObject();
        copy(superProperties, all);
        copy(properties, all);
        try {
            event.put("event", eventName);
            event.put("properties", all);
        } catch (JSONException e) {
            Log.e("MixpanelAPI", "can't track " + eventName, e);
            return;
        }
        queue.add(event);
    }

    public synchronized void flush() {
        for (JSONObject event : queue) {
            Log.i("MixpanelAPI", token + ": " + event);
        }
        queue.clear();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                Log.e("MixpanelAPI", "can't copy " + key, e);
            }
        }
    }
}
