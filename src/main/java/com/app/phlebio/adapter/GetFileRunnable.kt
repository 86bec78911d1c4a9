/*
 * Handles an order file reply on the UI thread: a "status" of "OK" passes the reply's "link" URL
 * to Utils.downloadFile with the adapter's activity, and anything else shows a "ZPL File" error
 * alert.
 */
package com.app.phlebio.adapter

import android.app.Activity

import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.Utils

import org.json.JSONException
import org.json.JSONObject

internal class GetFileRunnable(private var listener: GetFileListener, private var response: String) : Runnable {
    override fun run() {
        // Malformed JSON or a missing "status" or "link" key shows the same alert as a refusal.
        try {
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("status")
            // Only the exact string "OK" counts as success; any other status, including other
            // letter cases, is treated as failure.
            if (status == "OK") {
                val fileURL = jsonObject.getString("link")
                Utils.downloadFile(fileURL, listener.adapter.mContext as Activity, false)
            } else {
                MyApplication.errorAlert(listener.adapter.mContext as Activity, "Unable to get order file", "ZPL File")
            }
        } catch (e: JSONException) {
            MyApplication.errorAlert(listener.adapter.mContext as Activity, "Unable to get order file", "ZPL File")
        }
    }


}
