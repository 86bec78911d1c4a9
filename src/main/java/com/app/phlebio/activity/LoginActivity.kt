/*
 * Signs a technician in and attaches this device's OneSignal push id to the login request. The
 * activity subscribes to OneSignal changes on creation and reads the current player id into
 * playerId. The observer callback may fill that field in later. A button click requires playerId
 * to be non-empty, then requires both fields, then posts the credentials. A successful JSON reply
 * stores the technician profile in shared preferences and moves on to NewMainActivity.
 */
package com.app.phlebio.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.onesignal.OSPermissionSubscriptionState
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), OSSubscriptionObserver {

    /**
     * Snapshot of OneSignal state taken once in onCreate; later changes arrive through
     * onOSSubscriptionChanged instead.
     */
    lateinit var status: OSPermissionSubscriptionState
    /**
     * Shared between onCreate, the subscription callback and login; it is sent to the server as
     * player_id.
     */
    var playerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Listen for OneSignal subscription changes
        OneSignal.addSubscriptionObserver(this)
        // The user id (player_id) may still be null here if the device is not subscribed yet.
        status = OneSignal.getPermissionSubscriptionState()
        // "player_id" is of type String.
        playerId = status.subscriptionStatus?.userId
        btnLogin.setOnClickListener {
            // Checking whether player_id is null or empty.
            if (TextUtils.isEmpty(playerId))
            {
                Toast.makeText(this, "Try Again", Toast.LENGTH_SHORT).show()
                // Relaunching and finishing reruns onCreate, which reads the subscription state
                // again in case an id now exists.
                startActivity(Intent(this,LoginActivity::class.java))
                finish()
            }
            else
            {
                validateAndLogin()
            }

        }
    }

    private fun validateAndLogin() {
        val email: String = etUsername.text.toString().trim()
        val password: String = etPassword.text.toString().trim()
        // Both values are trimmed first, so input made only of spaces counts as empty and shows
        // the warning instead.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            login(email, password)
        } else {
            MyApplication.warningAlert(this, "Please enter email and password", "Login")
        }
    }

    private fun login(email: String, password: String) {
        // Keys and values pair up by array position. The non-null assertion relies on the click
        // handler having already rejected an empty playerId.
        val args = WebServiceHandler.createBuilder(arrayOf("email", "password", "player_id"), arrayOf(email, password,playerId!!))
        WebServiceHandler(this).also {
            it.setServiceListener(object : WebServiceListener {
                override fun onResponse(result: String) {
                    Log.e("Login", result)
                    // Parsing, alerts and navigation all run on the main thread.
                    runOnUiThread {
                        try {
                            val response = JSONObject(result)
                            // The match ignores case, so "ok" also counts as success; any other
                            // status gets the generic error alert.
                            if (response.getString("status").equals("OK", ignoreCase = true)) {
                                val tech_details = response.getJSONObject("tech_details")
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_USER_ID, tech_details.getString("id"))
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_FIRST_NAME, tech_details.getString("tech_first_name"))
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_LAST_NAME, tech_details.getString("tech_last_name"))
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_EMAIL, tech_details.getString("tech_email_id"))
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_PHONE, tech_details.getString("tech_phone"))
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_IMAGE, tech_details.getString("tech_image"))
                                // This flag is saved only after every profile field was read. If
                                // tech_details lacks a key, the JSONException skips the flag, but
                                // earlier fields may already be saved.
                                SharedPreferenceUtility.getInstance().save(AppConstants.PREF_IS_LOGGED_IN, true)
                                startActivity(Intent(this@LoginActivity, NewMainActivity::class.java))
                                finish()
                            } else {
                                MyApplication.errorAlert(this@LoginActivity, "Could not process login request", "Login")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.errorAlert(this@LoginActivity, "Could not process login request", "Login")
                        }
                    }
                }
            })
            it.post(AppConstants.URL_LOGIN, args, true)
        }
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        // True only on a change from not subscribed to subscribed, which is when a fresh userId
        // can replace a missing playerId.
        if (!stateChanges?.from?.subscribed!! && stateChanges.to?.subscribed!!) {
            // You are now successfully subscribed to OneSignal push notifications!
            Log.e("OneSignal", "You've successfully subscribed to push notifications!")
            playerId=stateChanges.to.userId
        }
        // Prints to the Android log (viewable through the
        // Android Studio Terminal or Logcat) at "Info" level:
        Log.i("Debug", "onOSPermissionChanged: $stateChanges")
    }
}
