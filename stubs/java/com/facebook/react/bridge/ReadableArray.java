// Stand-in for React Native's ReadableArray: the JS runtime is a native host that can't run here;
// the array is a plain Java list a host program can read.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

    ArrayList<Object> toArrayList();
}
