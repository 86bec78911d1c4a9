package com.app.phlebio.service

import android.location.Location

/**
 * Told once, with the first fix a location service receives.
 */
interface OnFirstLocationFoundListener {
    fun onFirstLocationFound(location: Location)
}
