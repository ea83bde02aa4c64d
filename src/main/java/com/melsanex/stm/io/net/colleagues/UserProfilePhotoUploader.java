/*
 * Uploads a local image file as the current user's profile photo and reports the resulting picture
 * url to a UserProfilePhotoUploaderListener. send() registers this object as a network receiver,
 * builds a POST url with makeUrl(), and hands the file to invokeMultipartUpload(), which posts it
 * asynchronously. processResponse() turns the server's JSON reply into exactly one listener
 * callback, and on a non-empty url it also saves that url in the preference manager. The static
 * recycle and copyStream helpers use no instance state.
 */
package com.melsanex.stm.io.net.colleagues;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melsanex.directory.net.DirectoryRequest;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STPhotoManager;
import com.melsanex.stm.io.net.messages.PhotoUploader;
import com.melsanex.stm.user.STUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfilePhotoUploader extends PhotoUploader {

    private UserProfilePhotoUploaderListener mListener;
    /**
     * Path of the image to upload; send() does nothing but log when it is null.
     */
    private String mFileName;

    public UserProfilePhotoUploader(UserProfilePhotoUploaderListener listener, String fileName) {
        // No message segments are passed up; the photo comes only from mFileName.
        super(null);
        this.mFileName = fileName;
        this.mListener = listener;
    }

    @Override
    public void send() {
        // A null file name only logs: no receiver is registered and the listener is never called.
        if (mFileName != null) {
            try {
                // The receiver is registered before anything is posted, so the paths that fail
                // before posting (the JSONException here and a missing file in
                // invokeMultipartUpload) unregister it again.
                STAppControl.getInstance().registerNetworkReceiver(this);
                invokeMultipartUpload(makeUrl(), mFileName);
            } catch (JSONException e) {
                EPOCLogger.e("UserProfilePhotoUploader", "Failed to make an url for Upload Photo Network Request", e);
                STAppControl.getInstance().unregisterNetworkReceiver(this);
            }
        } else {
            EPOCLogger.e("Bad parameters in call for upload photo, no filename");
        }
    }

    @Override
    public URL makeUrl() throws JSONException {
        URL url = null;
        // The request is a POST that carries fixed client fields plus the current user's username
        // and token as request params.
        DirectoryRequest req = new DirectoryRequest("userprofile", "uploadprofileimg", null, null);
        String userId = STUser.getCurrentUser().getusername();
        String token = STUser.getCurrentUser().gettoken();
        req.setMethod("POST");
        req.addRequestParam("datatype", "json");
        req.addRequestParam("os", "2.3");
        req.addRequestParam("device_model", "Android Simulator");
        req.addRequestParam("appVersion", "2.3");
        req.addRequestParam("appId", "STME");
        req.addRequestParam("user", userId);
        req.addRequestParam("token", token);
        req.addRequestParam("platform", "15");
        req.addRequestParam("platformCode", "ATEXT_ANDROID");
        req.addRequestParam("platformtype", "1");

        String urlString = null;
        // If getUrl fails, urlString stays null and the URL constructor below then throws
        // MalformedURLException, so makeUrl returns null.
        try {
            urlString = req.getUrl();
        } catch (URISyntaxException e) {
            EPOCLogger.e("URISyntaxException: ", e);
            urlString = null;
        }

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            EPOCLogger.e("Bad parameters in call for upload photo, no filename", e);
        }

        return url;
    }

    /**
     * Posts the given file as the multipart "photo" part (image/jpeg) to the given url.
     *
     * @param url      Posted url
     * @param fileName The file to upload
     */
    private String invokeMultipartUpload(URL url, String fileName) {
        // Always returns null; the outcome arrives later through the response handler and
        // processResponse.
        EPOCLogger.d("Multipart upload: " + url.toString());
        File file = new File(fileName);
        EPOCLogger.d("Uploading: " + fileName + ", filesize: " + file.length());
        if (file.exists()) {
            RequestParams params = new RequestParams();
            // What gets posted is the stream from STPhotoManager.getFixedStream, not the raw file
            // bytes, under the part name "photo" with the file's own name.
            InputStream is = STPhotoManager.getFixedStream(file);
            params.put("photo", is, file.getName(), "image/jpeg");

            AsyncHttpClient client = new AsyncHttpClient();
            // The post is asynchronous, so this returns before any reply; a new
            // PhotoUploadResponseHandler receives it.
            client.post(url.toString(), params, new PhotoUploadResponseHandler());

            try {
                is.close();
            } catch (IOException e) {
                EPOCLogger.e("UserProfilePhotoUploader", "error while closing InputStream in invokeMultipartUpload()", e);
            }

        } else {
            EPOCLogger.e("photo", "Image to be uploaded doesn't exist");
            // A missing file unregisters the receiver but does not notify the listener.
            STAppControl.getInstance().unregisterNetworkReceiver(this);
        }
        return null;
    }


    @Override
    public Object processResponse(String data) {

        // Listener outcomes: a non-empty url on success, "" when the server sends an empty url,
        // null on bad JSON, null data or a non-zero errcode.
        String profilePicUrl = null;

        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                JSONObject dataObj = json.getJSONObject("data");

                // errcode is read as a string, so only the exact text "0" counts as success.
                if (dataObj.getString("errcode").equals("0")) {
                    JSONObject jsonObj = dataObj.getJSONObject("profile_image_upload");
                    if (jsonObj != null) {
                        profilePicUrl = jsonObj.getString("url");
                        if (TextUtils.isEmpty(profilePicUrl)) {
                            updateListener("");
                        } else {
                            updateListener(profilePicUrl);
                            // Only a non-empty url is stored, and the download flag is set so the
                            // new picture is fetched later.
                            STAppControl.getInstance().getPreferenceManager().setUserProfilePicUrl(profilePicUrl);
                            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(true);
                        }
                    }
                } else {
                    updateListener(null);
                }

            } catch (JSONException e) {
                // profilePicUrl is still null here unless the url was read before the failure.
                updateListener(profilePicUrl);
                EPOCLogger.e("UserProfilePhotoUploader", "Error trying to create JSON object: ", e);
            }
        } else {
            updateListener(null);
            EPOCLogger.e("SaveProfilePhotoResponse - EMPTY DATA PAYLOAD ERROR  - Log as EpocGeneralerror");
        }
        return null;

    }

    /**
     * mListener is called on every path through processResponse.
     */
    private void updateListener(String url) {
        mListener.photoUploadingDidFinish(url);
    }

    /**
     * Null-tolerant wrapper around Bitmap.recycle.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, without closing either stream;
     * with full reads, a 2500-byte input is written as 1024, 1024 and 452 bytes.
     */
    public static void copyStream(InputStream is, OutputStream output)
            throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = is.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

}
