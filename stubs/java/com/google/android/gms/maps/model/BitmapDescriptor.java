// Stand-in for Google Maps' BitmapDescriptor: the map renderer comes with Google Play services,
// which can't be had here; the stand-in map shows markers as text, so it carries only the hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
