/* Stand-in for the Maps SDK type of that name (see MapView.java). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
