/*
 * Starting the service posts a foreground notification, sets isRunning and requests GPS updates.
 * Each fix is stored in mCurrentLocation, reported once to the listener set with setLocationFound,
 * and posted as a form with the stored user id. onDestroy stops the updates, clears isRunning and
 * releases any held wake lock through the setter.
 */
package com.app.phlebio.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.helper.SharedPreferenceUtility

/**
 * Foreground service of a shift: takes GPS fixes, keeps the latest in mCurrentLocation, tells the
 * registered listener of the first one and posts each to track_location.
 */
class NewLocationService : Service(), LocationListener {

    /**
     * This flag belongs to one service instance, so a restarted service reports its first fix
     * again.
     */
    private var firstFound = false

    /**
     * Returning null means the service cannot be bound and runs only while started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Location permission must be granted before the service starts, or requestLocationUpdates
     * throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification needs a channel. Creating one with the same id
            // again has no effect.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Shift tracking", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_location_on_black_24dp)
                .setContentTitle("Shift in progress")
                .setContentText("Your location is shared while on shift")
                .build()
        // A service started as a foreground service must call startForeground promptly, or the
        // system stops it.
        startForeground(NOTIFICATION_ID, notification)
        isRunning = true
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // minTime 30000 ms and minDistance 0 ask for a fix about every 30 s even when the device
        // does not move. The callbacks come on the main looper, because onCreate runs on the main
        // thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        // This is a static field, so screens can read the latest fix without binding to the
        // service.
        mCurrentLocation = location
        if (!firstFound) {
            firstFound = true
            locationFound?.onFirstLocationFound(location)
        }
        // If no user id is stored, the default "" is sent as tech_id.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "latitude", "longitude"),
                arrayOf(techId, location.latitude.toString(), location.longitude.toString()))
        // Each fix gets its own handler, and the reply is only logged.
        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("TrackLocation", response)
            }
        })
        // async true enqueues the request, so the main thread that delivered the fix is not
        // blocked by the network.
        handler.post(AppConstants.URL_UPDATE_LOCATION, builder, true)
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        isRunning = false
        // Assigning null goes through the setter, which releases the lock if it is held.
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "shift_tracking"
        private const val NOTIFICATION_ID = 1002
        private const val UPDATE_INTERVAL_MS = 30000L

        var mCurrentLocation: Location? = null
        var isRunning = false

        /** The partial wake lock taken for tracking; a new one or the service's end releases it. */
        var wakeLock: PowerManager.WakeLock? = null
            set(lock) {
                // Any held lock is released before it is replaced, so at most one lock from this
                // field is held at a time.
                if (field?.isHeld == true) field?.release()
                field = lock
            }
        /**
         * The listener is static and single: the last one set wins, and it outlives the service.
         */
        private var locationFound: OnFirstLocationFoundListener? = null

        fun setLocationFound(listener: OnFirstLocationFoundListener) {
            locationFound = listener
        }
    }
}
