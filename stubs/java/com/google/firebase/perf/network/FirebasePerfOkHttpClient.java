// Stand-in for Firebase Performance Monitoring's FirebasePerfOkHttpClient: the service is Google's
// and can't be had here. It sits on the app's real network path, so the call is enqueued as it is.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
