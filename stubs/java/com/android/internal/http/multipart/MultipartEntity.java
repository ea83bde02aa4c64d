// Stand-in for the platform's hidden com.android.internal.http.multipart.MultipartEntity (hidden
// classes are not on any class path): writes its parts as a multipart/form-data body.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Unlike the platform class, which extends AbstractHttpEntity, this stub extends nothing, so it is
 * no HttpEntity.
 */
public class MultipartEntity {

    private final Part[] parts;
    private final String boundary = UUID.randomUUID().toString();

    public MultipartEntity(Part[] parts) {
        this.parts = parts;
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public long getContentLength() {
        final long[] count = new long[1];
        try {
            writeTo(new OutputStream() {
                @Override
                public void write(int b) {
                    count[0]++;
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    count[0] += len;
                }
            });
        } catch (IOException e) {
            return -1;
        }
        return count[0];
    }

    public void writeTo(OutputStream out) throws IOException {
        for (Part part : parts) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getName() + "\"\r\n"
                    + (part.getContentType() != null ? "Content-Type: " + part.getContentType() + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            part.sendData(out);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
