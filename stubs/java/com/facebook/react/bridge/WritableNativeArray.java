// Stand-in for React Native's WritableNativeArray: the JS runtime is a native host that can't run
// here, so the array lives in a Java list instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

    private final ArrayList<ReadableMap> mValues = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        mValues.add(map);
    }

    /** Maps come out as HashMaps, as React Native gives them. */
    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (ReadableMap map : mValues) {
            list.add(map == null ? null : map.toHashMap());
        }
        return list;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
