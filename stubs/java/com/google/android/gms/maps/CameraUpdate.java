// Stand-in for Google Maps' CameraUpdate: the map renderer comes with Google Play services, which
// can't be had here; the camera target and zoom to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
