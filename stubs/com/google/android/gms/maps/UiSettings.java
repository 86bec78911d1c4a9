/* Stand-in for the Maps SDK type of that name (see MapView.java): keeps the flags it is given. */
package com.google.android.gms.maps;

/**
 * Each setter here only records its flag. The SDK's UiSettings also shows or hides the matching
 * control on the map.
 */
public class UiSettings {
    private boolean mapToolbarEnabled = true, zoomControlsEnabled, myLocationButtonEnabled = true,
            zoomGesturesEnabled = true, compassEnabled = true;

    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGesturesEnabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
}
