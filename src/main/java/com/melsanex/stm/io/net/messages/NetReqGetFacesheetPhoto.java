/*
 * Downloads a facesheet photo for an id and stores it encrypted as a preview file. send runs a
 * DownloadTask on the AsyncTask thread pool. Its doInBackground builds the URL with makeUrl,
 * streams the response into the photo manager, then records the file path in the preview slot of
 * the photo record. onPostExecute waits one second on the main thread, runs photo file cleanup and
 * calls the listener with null on failure or an empty string on success. processResponse is not
 * used for the result.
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

/**
 * The Class NetReqGetFacesheetPhoto.
 *
 */
public class NetReqGetFacesheetPhoto extends NetReqMessages {

    /** The Constant ACTION. */
    private static final String ACTION = "getFacesheetPhoto";

    /** The photo id. */
    private int              mPhotoId;

    /**
     * Instantiates a new net req get photo.
     *
     * @param photoId
     *            the photo id
     */
    public NetReqGetFacesheetPhoto(int photoId) {
        this.mPhotoId = photoId;
    }

    /* (non-Javadoc)
     * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
     */

    @Override
    public URL makeUrl() throws JSONException {
        // The photo id is sent under the "messageId" key.
        putIntData("messageId", mPhotoId);
        return buildMsgUrl(ACTION);
    }

    /**
     * Construct and send the message. The download runs on a background
     * thread.
     */
    @Override
    public void send() {
        try {
            // A new task is built on every send, so repeated sends run independent downloads in
            // parallel on the pool.
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            EPOCLogger.e("NetReqGetFacesheetPhoto", "Failed to make an url for Network Request", e);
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
         * Turns false only after both the encrypted write and the record update succeed. Every
         * exception path leaves it true.
         */
        boolean error = true;

        @Override
        protected Void doInBackground(Void... params) {
            try {

                URL url = makeUrl();
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // Over HTTPS the app's socket factory is used. A host passes only if its name
                // contains one of two listed domain substrings and the platform default verifier
                // also accepts it.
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
                EPOCLogger.d("NetReqGetFacesheetPhoto: " + url);
                urlConnection.connect();

                // An error HTTP status makes getInputStream throw IOException, which is handled
                // below with error still true.
                InputStream in = urlConnection.getInputStream();
                // Save the image
                File photoFile = STMUtil.getPictureFile(String.valueOf(mPhotoId), true);
                // The file is always the preview file for this id, whatever the server sends.
                error = !STAppControl.getInstance().getPhotoManager().encryptPhotoStreamToFile(in, photoFile);
                // If it successfully saves the file, then try to update the
                // record in the database
                if (!error) {
                    try {
                        // The path is stored only in the preview slot; null goes in the full-image
                        // slot.
                        STAppControl.getInstance().getPhotoManager().updatePhoto(String.valueOf(mPhotoId), photoFile.getAbsolutePath(), null);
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
            } catch (JSONException e) {
                EPOCLogger.e("Unable to upload image, can't make URL", e);
            } catch (NoSuchAlgorithmException e) {
                // These key and socket-factory failures are printed but not logged, and the
                // listener still receives null.
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * onPostExecute runs on the main thread, so the no-argument Handler posts there. Cleanup
         * happens after the one-second delay and before the listener call.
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
                        EPOCLogger.e("NetReqGetFacesheetPhoto", "Failed to cleanup photos", e);
                    }
                    // The listener is told of failure through onSuccess with a null result, not
                    // through a separate callback.
                    if (NetReqGetFacesheetPhoto.this.listener != null)
                        NetReqGetFacesheetPhoto.this.listener.onSuccess(NetReqGetFacesheetPhoto.this, error ? null : "");
                }
            }, 1000);
        }

    }
}
