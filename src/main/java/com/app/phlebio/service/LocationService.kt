package com.app.phlebio.service

import android.location.Location

/**
 * The shift's location service under the name MainActivity uses; it is NewLocationService.
 */
class LocationService : NewLocationService() {

    companion object {
        var mCurrentLocation: Location?
            get() = NewLocationService.mCurrentLocation
            set(value) {
                NewLocationService.mCurrentLocation = value
            }

        fun setLocationFound(listener: OnFirstLocationFoundListener) {
            NewLocationService.setLocationFound(listener)
        }
    }
}
