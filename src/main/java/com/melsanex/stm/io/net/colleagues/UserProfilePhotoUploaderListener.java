/*
 * Callback that receives the uploaded profile picture url, or null.
 */
package com.melsanex.stm.io.net.colleagues;

public interface UserProfilePhotoUploaderListener {
    public void photoUploadingDidFinish(String url);
}
