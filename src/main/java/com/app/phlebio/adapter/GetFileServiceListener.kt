/*
 * Parses the reply on the UI thread. On status OK it passes the reply's link to Utils.downloadFile
 * with open false, which sends the file to the label printer.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.Utils
import com.app.phlebio.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Hands a patient's label-file reply to the UI thread, then downloads and prints the file.
 */
class GetFileServiceListener(val context: Context, val adapter: PatientAdapter) : WebServiceListener {

    override fun onResponse(response: String) {
        Log.e("ZPLFILE", response)
        // The context must be an Activity, or this cast throws ClassCastException.
        val activity = context as Activity
        activity.runOnUiThread {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getString("status") == "OK") {
                    Utils.downloadFile(jsonObject.getString("link"), activity, false)
                } else {
                    MyApplication.errorAlert(activity, "Unable to get order file", "ZPL File")
                }
            } catch (e: JSONException) {
                // A malformed reply or a missing link field shows the same alert as a non-OK
                // status.
                MyApplication.errorAlert(activity, "Unable to get order file", "ZPL File")
            }
        }
    }
}
