/*
 * Downloads one photo attachment, as a preview or a full image, and stores it encrypted on the
 * device. send starts a DownloadTask, whose doInBackground builds the URL with makeUrl, streams
 * the HTTP response into the photo manager and records the saved file path in the photo record.
 * onPostExecute waits one second on the main thread, runs photo file cleanup, then tells the
 * listener: null on failure, an empty string on success. processResponse plays no part in the
 * result.
 */
package com.melsanex.stm.io.net.messages;

import android.os.AsyncTask;
import android.os.Handler;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCSSLSocketFactory;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.util.STMUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;

public class NetReqDownloadPhoto extends NetReqMessages {

    private static final String ACTION = "downloadAttachment";

    private int mPhotoId;
    /**
     * isPreview picks the local file and the record slot that receive the download;
     * hasPreviewOnServer only affects which variant is requested.
     */
    private boolean isPreview;
    private boolean hasPreviewOnServer;

    public NetReqDownloadPhoto(int photoId, boolean isPreview, boolean hasPreviewOnServer) {
        this.mPhotoId = photoId;
        this.isPreview = isPreview;
        this.hasPreviewOnServer = hasPreviewOnServer;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // Variant 3 needs both flags true. With isPreview true and hasPreviewOnServer false,
        // variant 2, the full image, is fetched but still saved and recorded as the preview.
        putIntData("messageId", mPhotoId);
        // variant 3 is the server-side preview, 2 the full image
        putIntData("variant", isPreview && hasPreviewOnServer ? 3 : 2);
        return buildMsgUrl(ACTION);
    }

    /**
     * Construct and send the message. The download runs on a background
     * thread.
     */
    @Override
    public void send() {
        try {
            // Each send builds a new task, so repeated sends run separate downloads, in parallel
            // on THREAD_POOL_EXECUTOR rather than on AsyncTask's serial default.
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            EPOCLogger.e("NetReqDownloadPhoto", "Failed to make an url for Network Request", e);
        }

    }

    public int getPhotoId() {
        return mPhotoId;
    }

    @Override
    public Object processResponse(String response) {
        return null;
    }

    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Turns false only when both the encrypted write and the record update succeed. AsyncTask
         * runs onPostExecute after doInBackground returns, so the final value is what gets
         * reported.
         */
        boolean error = true;

        @Override
        protected Void doInBackground(Void... params) {
            try {

                URL url = makeUrl();
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // Over HTTPS the app's socket factory is used. The verifier accepts a host only if
                // its name contains one of two listed domain substrings and the platform default
                // verifier also accepts it.
                if (urlConnection instanceof HttpsURLConnection) {
                    EPOCSSLSocketFactory sslSoc = new EPOCSSLSocketFactory();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSoc);
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            if (s.contains("melsanex.com") || s.contains("athena.io"))
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                            return false;
                        }
                    });
                }

                urlConnection.setDoInput(true);
                EPOCLogger.d("NetReqDownloadPhoto: " + url);
                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                // Save the image
                File photoFile = STMUtil.getPictureFile(String.valueOf(mPhotoId), isPreview);
                // A false return from the encrypted write skips the record update.
                error = !STAppControl.getInstance().getPhotoManager().encryptPhotoStreamToFile(in, photoFile);
                // If it successfully saves the file, then try to update the
                // record in the database
                if (!error) {
                    try {
                        // The path goes in the preview slot (second argument) or the full-image
                        // slot (third argument), with null in the other.
                        if (isPreview) {
                            STAppControl.getInstance().getPhotoManager().updatePhoto(String.valueOf(mPhotoId),
                                    photoFile.getAbsolutePath(), null);
                        } else {
                            STAppControl.getInstance().getPhotoManager().updatePhoto(String.valueOf(mPhotoId),
                                    null, photoFile.getAbsolutePath());
                        }
                        error = false;
                    } catch (EPOCException e) {
                        // A failed database update sets error true even though the file was
                        // written.
                        error = true;
                        EPOCLogger.e("cannot save the image: " + e);
                    }
                }
            } catch (final IOException e) {
                EPOCLogger.e("getBmpFromUrl error", e);
                return null;
            } catch (JSONException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException e) {
                EPOCLogger.e("Unable to upload image, can't make URL", e);
            }
            return null;
        }

        /**
         * The no-argument Handler posts to the main looper, because onPostExecute runs on the main
         * thread.
         */
        @Override
        public void onPostExecute(Void result) {
            // After the download we run the cleanup process on the
            // photo files
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        STAppControl.getInstance().getPhotoManager().cleanupPhotoFiles();
                    } catch (EPOCException e) {
                        EPOCLogger.e("NetReqDownloadPhoto", "Failed to cleanup photos", e);
                    }
                    // onSuccess is called on failure too; only the null result marks it.
                    if (NetReqDownloadPhoto.this.listener != null)
                        NetReqDownloadPhoto.this.listener.onSuccess(NetReqDownloadPhoto.this, error ? null : "");
                }
            }, 1000);
        }

    }
}
