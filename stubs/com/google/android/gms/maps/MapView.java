/*
 * Stand-in for the Google Maps SDK (play-services-maps), only the members SupplyMapActivity calls.
 * The real map renderer needs Google Play services, which no machine here has. This MapView draws
 * nothing of a map: it hands a GoogleMap to getMapAsync once it is resumed, and that GoogleMap
 * keeps the markers, camera and UI settings it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real view needs this call forwarded.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    /** The map this view hands out, for whoever looks at what was drawn on it. */
    public GoogleMap getMap() {
        return map;
    }
}
