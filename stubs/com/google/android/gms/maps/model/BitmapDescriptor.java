/* Stand-in for the Maps SDK type of that name (see ../MapView.java): a default marker's hue. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}
