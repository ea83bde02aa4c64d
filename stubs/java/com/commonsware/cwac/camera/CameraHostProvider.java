// Stand-in for CWAC-Camera's CameraHostProvider (the library is not served): the activity that
// hands the camera fragment its CameraHost.
package com.commonsware.cwac.camera;

public interface CameraHostProvider {

    CameraHost getCameraHost();
}
