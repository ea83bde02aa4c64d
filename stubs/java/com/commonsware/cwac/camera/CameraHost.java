// Stand-in for CWAC-Camera's CameraHost (the library is not served, and the camera is a device
// that isn't here): what the app decides about a picture and where it goes.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    boolean useSingleShotMode();

    float maxPictureCleanupHeapUsage();

    void saveImage(PictureTransaction xact, byte[] image);

    void handleException(Exception e);
}
