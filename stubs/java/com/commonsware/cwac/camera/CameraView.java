// Stand-in for CWAC-Camera's CameraView (the library is not served, and the camera is a device
// that isn't here): the preview area, empty; ready while its CameraFragment is resumed.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    boolean ready;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isReady() {
        return ready;
    }
}
