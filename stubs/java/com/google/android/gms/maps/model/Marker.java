// Stand-in for Google Maps' Marker: the map renderer comes with Google Play services, which can't
// be had here. A marker on the plain stand-in map; its map hears when its info window opens or
// closes.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final MarkerOptions options;
    private final Consumer<Marker> onInfoWindowChanged;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Consumer<Marker> onInfoWindowChanged) {
        this.options = options;
        this.onInfoWindowChanged = onInfoWindowChanged;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onInfoWindowChanged.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onInfoWindowChanged.accept(this);
    }
}
