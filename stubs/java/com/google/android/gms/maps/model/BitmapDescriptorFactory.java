// Stand-in for Google Maps' BitmapDescriptorFactory: the map renderer comes with Google Play
// services, which can't be had here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_BLUE = 240.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
