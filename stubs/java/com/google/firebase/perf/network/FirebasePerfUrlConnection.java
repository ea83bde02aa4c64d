// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection: the service is
// Google's and can't be had here. It sits on the app's real network path, so the connection is
// handed back as it is and openStream opens the URL.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
