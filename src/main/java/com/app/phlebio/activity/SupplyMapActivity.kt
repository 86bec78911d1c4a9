/*
 * Shows supply hubs as markers on a Google map inside the drawer screen. onCreate passes the saved
 * state to initAndLoadMap, which starts the MapView and waits for the map asynchronously. Only
 * once the map is ready does getNearbyHubs post its request, so the map exists before any marker
 * is placed. The response is parsed on the main thread into hubList, and setMarkers then draws one
 * red marker per hub and centers the camera on the first. onResume sets the title and checks the
 * hubs item in the drawer menu.
 */
package com.app.phlebio.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.util.Log
import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.model.SupplyHub
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONException
import org.json.JSONObject

class SupplyMapActivity : DrawerBaseActivity() {
    /**
     * Assigned only inside the map-ready callback; the only call to setMarkers in this class comes
     * after that, so it never reads the map uninitialized.
     */
    lateinit var map: GoogleMap
    var savedInstanceState: Bundle? = null
    var hubList = ArrayList<SupplyHub>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supply_map)

        this.savedInstanceState = if (savedInstanceState != null) savedInstanceState else null

        initAndLoadMap(savedInstanceState)
    }

    /**
     * Init and load map
     */
    private fun initAndLoadMap(savedInstanceState: Bundle?) {
        // A MapView used without a map fragment needs its lifecycle calls forwarded by hand:
        // onCreate restores its state from the bundle and onResume lets it start drawing.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).onResume()
        MapsInitializer.initialize(this)

        findViewById<MapView>(R.id.mapView).getMapAsync(OnMapReadyCallback { googleMap ->
            map = googleMap
            if (map != null) {
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isZoomControlsEnabled = true
                map.uiSettings.isMyLocationButtonEnabled = false;
                map.uiSettings.isZoomGesturesEnabled = true;
                map.uiSettings.isCompassEnabled = false
                // setMyLocationEnabled needs the location permission, and throws without it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    map.isMyLocationEnabled = true

                // Hubs are requested only here, after the map exists, so the response always has a
                // map to draw on.
                getNearbyHubs()
            }
        })
    }

    private fun getNearbyHubs() {
        val builder = WebServiceHandler.createBuilder(arrayOf("user"),
                arrayOf("user"))
        val handler = WebServiceHandler(this)
        handler.serviceListener = object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Nearby", response)
                // The listener may be called off the main thread, so JSON parsing and map updates
                // are moved onto the UI thread.
                runOnUiThread {
                    try {
                        val res = JSONObject(response)
                        val responseStatus = res.getString("status")
                        // Any status other than "OK" shows the same alert as malformed JSON, and
                        // no markers are drawn.
                        if (responseStatus == "OK") {
                            val array = res.getJSONArray("servicehubdetails")
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i);
                                val hub = SupplyHub()
                                hub.servicehubname = jsonObject.getString("servicehubname")
                                hub.address = jsonObject.getString("address")
                                hub.latitude = jsonObject.getDouble("latitude")
                                hub.longitude = jsonObject.getDouble("longitude")
                                // If a later element lacks a key, getString or getDouble throws;
                                // hubs already added stay in hubList, and setMarkers is skipped.
                                hubList.add(hub)
                            }

                            setMarkers()
                        } else {
                            MyApplication.errorAlert(this@SupplyMapActivity,
                                    "Couldn't get nearby hubs", "Nearby Hubs")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@SupplyMapActivity, "Couldn't get nearby hubs", "Nearby Hubs")
                    }

                }
            }
        }

        handler.post(AppConstants.URL_GET_SUPPLY_HUBS, builder, true)
    }

    /**
     * Adds one red marker per hub, titled with its name. For example, with three hubs three
     * markers appear and the camera moves to hub 0 at zoom 8. With an empty list nothing is drawn
     * and the camera stays where it was.
     */
    internal fun setMarkers() {
        for (i in hubList.indices) {
            map.addMarker(MarkerOptions()
                    .position(LatLng(hubList[i].latitude, hubList[i].longitude))
                    .title(hubList[i].servicehubname)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))

            if (i == 0) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(hubList[i].latitude, hubList[i].longitude), 8f)
                map.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Runs on every return to this screen, so the title and the checked drawer item are set again
     * after other screens change them.
     */
    override fun onResume() {
        super.onResume()

        txtTitle.text = "Supply Hubs Nearby"

        //select current menu item in drawer
        navigationView.menu.findItem(R.id.action_hubs).isChecked = true
    }
}
