// Stand-in for React Native's ReadableMap: the JS runtime is a native host that can't run here;
// the map is a plain Java map a host program can read.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    HashMap<String, Object> toHashMap();
}
