/*
 * Reads the ZPL-file reply on the UI thread. A "status" of "OK" starts a download of the "link"
 * URL. Any other status shows an error alert.
 */
package com.app.phlebio.adapter

import android.app.Activity

import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.Utils

import org.json.JSONException
import org.json.JSONObject

class OrderPrintBarsAdapterResponseRunnable(private val listener: OrderPrintBarsAdapterGetFileListener, private val response: String) : Runnable {
    override fun run() {
        // Text that is not JSON, or lacks "status" or "link", shows the same alert as a refusal.
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.getString("status") == "OK") {
                val fileURL = jsonObject.getString("link")
                // The adapter's mContext must be an Activity for this download and for the alerts
                // below; otherwise the cast throws.
                Utils.downloadFile(fileURL, listener.adapter.mContext as Activity, false)
            } else {
                MyApplication.errorAlert(listener.adapter.mContext as Activity, "Unable to get order file", "ZPL File")
            }
        } catch (e: JSONException) {
            MyApplication.errorAlert(listener.adapter.mContext as Activity, "Unable to get order file", "ZPL File")
        }
    }

}
