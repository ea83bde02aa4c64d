// Stand-in for Google Maps' UiSettings: the map renderer comes with Google Play services, which
// can't be had here; the settings are kept, the stand-in map has no controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled;
    private boolean zoomControlsEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
