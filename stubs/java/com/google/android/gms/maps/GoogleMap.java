// Stand-in for Google Maps' GoogleMap: the map renderer comes with Google Play services, which
// can't be had here. It keeps markers, camera and map type, and shows each marker as a line of
// text (with its snippet while its info window is open); tapping an open info window's line calls
// the info window listener, tapping a closed one opens it.
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::onInfoWindowChanged);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** One info window is open at a time. */
    private void onInfoWindowChanged(Marker changed) {
        if (changed.isInfoWindowShown()) {
            for (Marker marker : markers) {
                if (marker != changed && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
            }
        }
        redraw();
    }

    private void redraw() {
        view.removeAllViews();
        for (final Marker marker : markers) {
            TextView line = new TextView(view.getContext());
            line.setText(marker.isInfoWindowShown() && marker.getSnippet() != null
                    ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            line.setOnClickListener(v -> {
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                } else if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            view.addView(line);
        }
    }
}
