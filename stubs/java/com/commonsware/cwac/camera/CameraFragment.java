// Stand-in for CWAC-Camera's CameraFragment (the library is not served, and the camera is a device
// that isn't here). It is an androidx Fragment, as the app's activity places it. A picture goes
// the library's way: the activity's CameraHost picks size and parameters from the camera's, and
// gets a JPEG of that size and quality in saveImage; the image itself is a plain generated one.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;

public class CameraFragment extends Fragment {

    private CameraView cameraView;

    protected void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.ready = true;
    }

    @Override
    public void onPause() {
        cameraView.ready = false;
        super.onPause();
    }

    public void takePicture() {
        CameraHost host = ((CameraHostProvider) getActivity()).getCameraHost();
        PictureTransaction xact = new PictureTransaction(host);
        Camera camera = null;
        byte[] jpeg;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = host.getPictureSize(xact, parameters);
            parameters.setPictureSize(size.width, size.height);
            parameters = host.adjustPictureParameters(xact, parameters);
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
            picture.recycle();
            jpeg = out.toByteArray();
        } catch (RuntimeException e) {
            host.handleException(e);
            return;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        host.saveImage(xact, jpeg);
    }

    /** The generated camera has a fixed focus. */
    public boolean isAutoFocusAvailable() {
        return false;
    }

    public void autoFocus() {
    }
}
