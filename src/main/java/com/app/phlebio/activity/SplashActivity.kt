/*
 * Waits three seconds, then checks for an internet connection and GPS before routing to
 * NewMainActivity or LoginActivity, chosen by the stored logged-in flag. If either check fails,
 * the user is sent to the matching settings screen with request code 1001. On return from
 * settings, onActivityResult repeats both checks: no network shows the network dialog again, and
 * no GPS ends the activity with a toast. Each path that leaves finishes the splash screen.
 */
package com.app.phlebio.activity

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.SharedPreferenceUtility

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Content is set before the delayed check so the splash layout shows during the wait.
        displaySplash()
    }

    fun displaySplash() {
        // Handler() binds to this thread's looper; the delayed block does nothing if the activity
        // was closed meanwhile.
        Handler().postDelayed({
            // The delayed block can fire after the activity has started finishing; in that case it
            // does nothing.
            if (isFinishing) return@postDelayed
            if(MyApplication.isConnectingToInternet()){
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // With GPS off, the splash stays open and waits for the result from location
                // settings.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    MyApplication.singleActionWarningAlert(
                        this,
                        "GPS or Location is not enabled. Please enable from setting",
                        "Location Setting",
                        "Setting",
                        R.drawable.ic_circle_information,
                        R.color.fancyColorInfo,
                        object : FancyAlertDialog.FancyAlertDialogListener {
                            override fun OnClick() {
                                val intent= Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                this@SplashActivity.startActivityForResult(intent,1001)
                            }
                        }

                    )
                }
                else{
                    // Defaults to false, so a missing flag leads to the login screen.
                    if (SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IS_LOGGED_IN,false))
                        startActivity(Intent(this, NewMainActivity::class.java))
                    else
                        startActivity(Intent(this, LoginActivity::class.java))
                    // Finishing removes the splash from the back stack.
                    finish()
                }

            }
            else
                showNetworkDialog()
        }, 3000)
    }

    fun showNetworkDialog() {
        val adb = AlertDialog.Builder(this)
        adb.setMessage("No internet connection found. Please enable it from settings.")
        adb.setTitle("Network")
        // The dialog can only be left through its button.
        adb.setCancelable(false)
        adb.setPositiveButton("Setting"
        ) { dialog, which ->
            dialog.dismiss()
            // Uses the same request code 1001 as the GPS prompt; on return the network is checked
            // first, then GPS.
            startActivityForResult(Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS),1001)
        }
        adb.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both settings screens return here; resultCode is not used, and the current network and
        // GPS state are read again.
        if (requestCode==1001){
            Log.e("ok","ok11")
            if (!MyApplication.isConnectingToInternet()) {
                showNetworkDialog()
                return
            }
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                Log.e("ok","ok222")
                if (SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IS_LOGGED_IN,false))
                    startActivity(Intent(this, NewMainActivity::class.java))
                else
                    startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            else{
                Log.e("ok","ok4444")
                // GPS still off after settings: the activity closes without opening any other
                // screen.
                Toast.makeText(this,"Could not fetch location",Toast.LENGTH_SHORT).show()
                finish()

            }

        }
    }

    /**
     * Starts the activity for this action with request code 101, which onActivityResult does not
     * act on.
     */
    private fun printZplTemplate(barcodeData:String,textData:String){
        val i = Intent("com.app.phlebio.action.PrintTemplate")
        startActivityForResult(i,101)
    }

}
