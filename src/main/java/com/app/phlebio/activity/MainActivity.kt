/*
 * Drives the app's home screen: it shows the stored profile, asks for fine location permission
 * and, once granted, holds a partial wake lock and starts LocationService, whose first fix and
 * later Refresh taps become an address through a reverse-geocoding GET. Each resume posts the
 * stored user id to the dashboard endpoint and writes eight order counts into the cards, and each
 * card opens OrdersActivity with its own order type. Permission results go from the system through
 * onRequestPermissionsResult into PermissionHelper and back to the callbacks here. The companion
 * object keeps the last refreshed coordinates and the service intent, which logout uses to stop
 * the service after clearing preferences.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.service.LocationService
import com.app.phlebio.service.OnFirstLocationFoundListener
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own permission callback and as the listener for the first location fix, so both
 * flows end in methods of this class.
 */
class MainActivity : DrawerBaseActivity(), PermissionHelper.PermissionCallback,
    OnFirstLocationFoundListener {
    /**
     * Created in onCreate and used to forward permission results; the null checks only matter
     * before onCreate has run.
     */
    var permissionHelper: PermissionHelper? = null
    /**
     * The code passed to PermissionHelper, and the only code onPermissionGranted reacts to.
     */
    val REQUEST_ACCESS_LOCATION = 1002

    /*
    *  Check and request Location permission; once it is granted, LocationService is started,
    *  from its location updates we get the current latitude and longitude, and reverse geocoding gives the address
    * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // First and last name come from preferences with an empty default and are joined as they
        // are, so an empty last name shows only the first.
        findViewById<TextView>(R.id.txtName).text =
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_FIRST_NAME, "") +
                    SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAST_NAME, "")
        findViewById<TextView>(R.id.txtPhone).text =
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_PHONE, "")
        // The avtar drawable shows while the stored image URL loads and stays if loading fails.
        Picasso.with(this)
            .load(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IMAGE, ""))
            .placeholder(R.drawable.avtar).error(R.drawable.avtar)
            .into(findViewById<CircleImageView>(R.id.imgUser))

        // Only ACCESS_FINE_LOCATION is requested. The result comes back through
        // onRequestPermissionsResult below, which hands it to this helper.
        permissionHelper = PermissionHelper(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_ACCESS_LOCATION
        )
        if (permissionHelper != null)
            permissionHelper!!.request(this)

        setListeners()
    }

    /**
     * Sends the stored user id as tech_id and fills the order cards from the reply. onResume calls
     * it, so counts reload each time the screen returns to the front.
     */
    private fun getDashboardData() {
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id"), arrayOf(techId)
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e(
                    "DASHBOARD", response
                )
                // The views are written inside runOnUiThread, so they change on the main thread
                // whatever thread delivers the response.
                runOnUiThread(Runnable {
                    try {
                        val jsonObject = JSONObject(response)
                        // A missing "status" or "totalorders" key throws JSONException, which is
                        // only printed: no alert, and the labels keep their old text.
                        if (jsonObject.getString("status") == "OK") {
                            val jsonObject1 = jsonObject.getJSONObject("totalorders")
                            // Each label is its title plus the count in brackets. For example,
                            // "total_new_orders": 3 gives "New Orders(3)". If a later key is
                            // missing, the labels before it are already updated and the rest are
                            // left unchanged.
                            findViewById<TextView>(R.id.txtNewOrders).text =
                                "New Orders(" +
                                        jsonObject1.getInt("total_new_orders") + ")"
                            findViewById<TextView>(R.id.txtOrdersAccepted).text =
                                "Orders Accepted(" +
                                        jsonObject1.getInt("total_accepted_order") + ")"
                            findViewById<TextView>(R.id.txtOrdersInProgress).text =
                                "Orders in Progress(" +
                                        jsonObject1.getInt("total_progress_orders") + ")"
                            findViewById<TextView>(R.id.txtOrdersInRoute).text =
                                "Orders in Route(" +
                                        jsonObject1.getInt("total_inroutorder") + ")"
                            findViewById<TextView>(R.id.txtOrdersOnLocation).text =
                                "Orders on Location(" +
                                        jsonObject1.getInt("total_arrived_order") + ")"
                            findViewById<TextView>(R.id.txtOrdersPerformed).text =
                                "Orders Performed(" +
                                        jsonObject1.getInt("total_Performed") + ")"
                            findViewById<TextView>(R.id.txtOrdersDelivered).text =
                                "Orders Delivered(" +
                                        jsonObject1.getInt("total_deliveredorder") + ")"
                            findViewById<TextView>(R.id.txtOrdersCompleted).text =
                                "Orders Completed(" +
                                        jsonObject1.getInt("total_completed") + ")"
                        } else {
                            MyApplication.errorAlert(
                                this@MainActivity, "Couldn't get dashboard data",
                                "Dashboard"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_DASHBOARD, builder, true)
    }

    private fun setListeners() {
        findViewById<View>(R.id.btnLogout).setOnClickListener { showLogoutDialog() }
        findViewById<View>(R.id.layoutRefresh)
            .setOnClickListener {
                // Refresh prefers the service's current fix, copying it into the cache; failing
                // that it uses the cached position, and it shows an alert only when neither holds
                // a non-zero latitude.
                val current = LocationService.mCurrentLocation
                // Worked cases: with a cached 12.97 and a null or zero-latitude service fix, the
                // cache is used. With a service latitude of 13.0, the cache becomes 13.0 and that
                // position is looked up. If both are zero, the alert shows.
                if (lastLat != 0.0 && (current?.latitude ?: 0.0) == 0.0) {
                    getAddress(lastLat, lastLong)
                } else if (current != null && current.latitude != 0.0) {
                    lastLat = current.latitude
                    lastLong = current.longitude
                    getAddress(lastLat, lastLong)
                } else {
                    MyApplication.errorAlert(
                        this@MainActivity,
                        "Location is not updating, please determine GPS is on and restart app",
                        "Location Issue"
                    )
                }
            }
        // Every card opens the same OrdersActivity and differs only in the "orderType" extra. The
        // card for arrived orders matches the "Orders on Location" count.
        findViewById<View>(R.id.cardNewOrders)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@MainActivity,
                        OrdersActivity::class.java
                    ).putExtra("orderType", AppConstants.NEW_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersAccepted)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(this@MainActivity, OrdersActivity::class.java)
                        .putExtra("orderType", AppConstants.ACCEPTED_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersInProgress)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(this@MainActivity, OrdersActivity::class.java)
                        .putExtra("orderType", AppConstants.PROGRESS_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersInRoute)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(this@MainActivity, OrdersActivity::class.java)
                        .putExtra("orderType", AppConstants.IN_ROUTE_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersArrived)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@MainActivity,
                        OrdersActivity::class.java
                    ).putExtra("orderType", AppConstants.ARRIVED_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersPerformed)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@MainActivity,
                        OrdersActivity::class.java
                    ).putExtra("orderType", AppConstants.PERFORMED_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersDelivered)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@MainActivity,
                        OrdersActivity::class.java
                    ).putExtra("orderType", AppConstants.DELIVERED_ORDERS)
                )
            })
        findViewById<View>(R.id.cardOrdersCompleted)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        this@MainActivity,
                        OrdersActivity::class.java
                    ).putExtra("orderType", AppConstants.COMPLETED_ORDERS)
                )
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result is passed to PermissionHelper, which decides which callback below runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionHelper != null)
            permissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionGranted(requestCode: Int) {
        // Only request code 1002 starts location tracking. Other codes do nothing here.
        if (requestCode == REQUEST_ACCESS_LOCATION) {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelock")
            // The partial wake lock keeps the CPU running so the location service can keep
            // receiving updates while the screen is off; it is acquired each time location
            // permission is granted, replaces the one held before and ends with the service.
            wl.acquire()
            // The lock is stored on LocationService so the service holds the reference after this
            // activity is gone.
            LocationService.wakeLock = wl

            // The intent is kept in the companion object so the logout handler can stop the
            // service started here.
            serviceIntent = Intent(this, LocationService::class.java)
            // From Android 8.0, a service started while the app may be in the background must be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }

            // Registers this activity so onFirstLocationFound is called with the service's first
            // fix.
            LocationService.setLocationFound(this)
        }
    }

    /**
     * Per-permission grants are ignored. Only the all-granted callback starts the service.
     */
    override fun onIndividualPermissionGranted(
        grantedPermission: Array<String>?,
        requestCode: Int
    ) {
    }

    /**
     * A user denial and a system denial show the same alert. Tracking does not start in either
     * case, and the screen stays usable.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(
            this, "Please allow Location Permission from Settings",
            "Location Pe"
        )
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(
            this, "Please allow Location Permission from Settings",
            "Location Pe"
        )
    }

    /********************************LOGOUT THE USER   */
    private fun showLogoutDialog() {
        // Asks for confirmation before logging out. Only the Yes button clears any state.
        alertDialog(
            this,
            "Are you sure to log out from app?",
            "Log Out"
        )
    }

    /**
     * Yes clears all shared preferences and stops the location service if this process started it.
     * It then opens SplashActivity with CLEAR_TASK and NEW_TASK so Back cannot return here, and
     * finishes this screen. No dismisses the dialog only.
     */
    private fun alertDialog(
        activity: Activity,
        msg: String,
        title: String
    ) {
        val adb = AlertDialog.Builder(activity)
        adb.setMessage(msg)
        adb.setTitle(title)
        adb.setPositiveButton("Yes") { dialog, which ->
            dialog.dismiss()
            SharedPreferenceUtility.getInstance()
                .clearSharedPreferences()
            // serviceIntent stays null when permission was never granted, and then there is no
            // service to stop.
            if(serviceIntent != null){
                stopService(serviceIntent)
            }
            val intent = Intent(
                this@MainActivity,
                SplashActivity::class.java
            )
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            startActivity(intent)
            finish()
        }
        adb.setNegativeButton("No") { dialog, which -> dialog.dismiss() }
        adb.show()
    }

    /**************************ADDRESS FROM LATLONG*/
    override fun onFirstLocationFound(location: Location) {
        // Shows the address for the first fix as soon as it arrives. lastLat and lastLong are not
        // changed, so Refresh still relies on the service's current fix until a tap copies it.
        getAddress(location.latitude, location.longitude)
    }

    /**
     * Builds a GET by appending "latitude,longitude" to the reverse-geocode URL. For example, 12.5
     * and 77.25 give "12.5,77.25" followed by the key and sensor parameters. The first entry of
     * "results" supplies formatted_address.
     */
    private fun getAddress(
        latitude: Double,
        longitude: Double
    ) {
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e(
                    "Address", response
                )
                runOnUiThread(Runnable {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.has("results")) {
                            val array = jsonObject.getJSONArray("results")
                            // An empty result list or an entry without formatted_address leaves
                            // the address text as it was. Malformed JSON is only printed.
                            if (array != null && array.length() > 0) {
                                val jsonObject1 = array.getJSONObject(0)
                                if (jsonObject1.has("formatted_address")) {
                                    val address = jsonObject1
                                        .getString("formatted_address")
                                    findViewById<TextView>(R.id.txtAddress).text =
                                        address
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.get(
            AppConstants.URL_REVERSE_GEO_ADDRESS + latitude + "," + longitude
                    + "&key=YOUR_API_KEY&sensor=true"
        )
    }


    override fun onResume() {
        // Runs after onCreate on first start and again on every return to the foreground, so the
        // dashboard request repeats each time.
        super.onResume()
        getDashboardData()
    }

    /**
     * Companion values are shared by every instance and outlive a recreated activity within the
     * same process.
     */
    companion object {
        /**
         * 0.0 means no cached position. The Refresh handler sets these only from a non-zero
         * service latitude.
         */
        var lastLat = 0.0
        var lastLong = 0.0

        /**
         * Null until location permission is granted. Logout reads it to stop the service.
         */
        var serviceIntent: Intent? = null
    }
}
