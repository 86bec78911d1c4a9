/* Stand-in for the Maps SDK type of that name (see MapView.java): keeps what it is given. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private CameraUpdate camera;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * The Maps SDK moves the map's camera with an animation; this stub only records the update,
     * which getCamera returns.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
