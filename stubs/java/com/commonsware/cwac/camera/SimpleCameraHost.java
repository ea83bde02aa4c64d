// Stand-in for CWAC-Camera's SimpleCameraHost (the library is not served): the base the app's
// host extends; the app decides every picture setting itself.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class SimpleCameraHost implements CameraHost {

    public SimpleCameraHost(Context context) {
    }

    protected abstract File getPhotoPath();

    @Override
    public void handleException(Exception e) {
        Log.e(getClass().getSimpleName(), "Exception in camera handling", e);
    }
}
