/*
 * Camera host that stores each captured JPEG at one fixed file path and tells the owning activity
 * when the write finishes. The camera framework asks it for a picture size, and it picks the
 * widest supported size whose aspect ratio matches the display in landscape. It also sets JPEG
 * quality to 80 and requests single-shot mode. The activity passed in must also implement
 * OnPictureSavedListener, because saveImage casts it to that type.
 */
package com.melsanex.stm.wrappers;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;

import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.STBaseFragmentActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class STCameraHost extends SimpleCameraHost {
    private STBaseFragmentActivity mActivity;
    private String mPath;

    /**
     * Callback run on the UI thread once saveImage has finished writing, whether or not the write
     * succeeded.
     */
    public interface OnPictureSavedListener {
        public void onPictureSaved();
    }

    public STCameraHost(STBaseFragmentActivity activity, String path) {
        super(activity);
        mActivity = activity;
        mPath = path;
    }

    /**
     * Path to save the photo
     *
     * @return a File representing where to save the picture
     */
    @Override
    protected File getPhotoPath() {
        return new File(mPath);
    }

    /**
     * Replaces any existing file, then writes the bytes through a buffer and syncs them to storage
     * before notifying the activity.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        STAppControl.getInstance().logHeap("Before saveImage");
        File photo = getPhotoPath();
        if (photo.exists())
            photo.delete();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photo.getPath());
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(image);
            bos.flush();
            // Syncing after the flush forces the bytes onto the storage device, so the listener is
            // not told the file is ready while the data is still only in OS buffers.
            fos.getFD().sync();
            bos.close();
        } catch (IOException e) {
            // The error is passed to the base host's handler and execution continues, so the
            // listener below is still notified.
            handleException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // already closed or nothing more to release
                }
            }
        }
        STAppControl.getInstance().logHeap("After saveImage");
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((OnPictureSavedListener) mActivity).onPictureSaved();
            }
        });

    }

    /**
     * Compares aspect ratios as width*1000/height in integer arithmetic, so ratios that differ
     * only after truncation count as equal. For example, 1920x1080 gives 1777, and a 1280x720
     * display also gives 1777, so they match.
     */
    private boolean selectPictureSize(Camera.Size size) {
        EPOCLogger.d("Check screen size: " + size.width + "x" + size.height + " (ratio: " + (size.width * 1000 / size.height) + ")");
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            display.getSize(displaySize);
        } else {
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        }

        // Swaps the display dimensions into landscape so they compare in the same orientation as
        // the camera sizes, which are width-major.
        if (displaySize.x < displaySize.y) {
            int tmp = displaySize.x;
            displaySize.x = displaySize.y;
            displaySize.y = tmp;
        }
        return (size.width * 1000 / size.height == displaySize.x * 1000 / displaySize.y);
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Camera.Size selectedSize = null;
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        for (Camera.Size s : list) {
            // Keeps the widest matching size. Because the test uses <=, a later size with the same
            // width replaces an earlier one.
            if (selectPictureSize(s) && ((selectedSize != null && selectedSize.width <= s.width) || selectedSize == null) ) {
                selectedSize = s;
            }
        }
        // If no size matches the display ratio, the first size in the camera's list is used.
        if (selectedSize == null )
            selectedSize = list.get(0);

        EPOCLogger.d("Selected picture size: " + selectedSize.width + "x" + selectedSize.height);

        return selectedSize;
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        parameters.setJpegQuality(80);
        return parameters;
    }

    @Override
    public boolean useSingleShotMode() {
        return true;
    }

    @Override
    public float maxPictureCleanupHeapUsage() {
        return 1.0F;
    }

}
