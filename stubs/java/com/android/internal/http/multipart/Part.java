// Stand-in for the platform's hidden com.android.internal.http.multipart.Part (hidden classes are
// not on any class path): one named part of a multipart/form-data body.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Part {

    private final String name;
    private final String contentType;

    protected Part(String name, String contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /** Writes the part's content; it may be asked more than once. */
    protected abstract void sendData(OutputStream out) throws IOException;
}
