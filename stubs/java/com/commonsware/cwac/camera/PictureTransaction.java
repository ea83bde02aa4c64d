// Stand-in for CWAC-Camera's PictureTransaction (the library is not served): one picture being
// taken for a CameraHost.
package com.commonsware.cwac.camera;

public class PictureTransaction {

    public PictureTransaction(CameraHost host) {
    }
}
