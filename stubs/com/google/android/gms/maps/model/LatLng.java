/* Stand-in for the Maps SDK type of that name (see ../MapView.java). */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept unclamped, unlike the SDK, which clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
