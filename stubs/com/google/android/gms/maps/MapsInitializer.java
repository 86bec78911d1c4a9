/* Stand-in for the Maps SDK type of that name (see MapView.java). */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        // Always reports success; the SDK call can return an error code.
        return 0;
    }
}
