/* Stand-in for the Maps SDK type of that name (see ../MapView.java): a marker as it was added. */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) { this.options = options; }

    public LatLng getPosition() { return options.position; }
    public String getTitle() { return options.title; }
    public float getHue() { return options.icon == null ? -1f : options.icon.hue; }
}
