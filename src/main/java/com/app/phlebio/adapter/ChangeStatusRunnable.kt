/*
 * Handles a status change reply on the UI thread: it closes the status dialog, parses the JSON,
 * and on a status of "OK" shows a success alert whose button removes the order from the adapter's
 * list. After the removal it either starts navigation to the order address, when the offered
 * status was "Order In Route", or restarts MainActivity as a fresh task. Any other reply shows an
 * error alert.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

import com.app.phlebio.R
import com.app.phlebio.activity.MainActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog

import org.json.JSONException
import org.json.JSONObject

internal class ChangeStatusRunnable(private var listener: ChangeStatusListener, private var response: String) : Runnable {
    override fun run() {
        // The dialog closes before parsing, so it is gone whatever the reply holds.
        listener.dialog.dismiss()
        try {
            val jsonObject = JSONObject(response)
            // A reply without a "status" key throws JSONException, which shows the same alert as a
            // refusal.
            val status = jsonObject.getString("status")
            if (status == "OK") {
                MyApplication.singleActionWarningAlert(listener.adapter.mContext as Activity, "Order Status Changed Successfully", "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, object : FancyAlertDialog.FancyAlertDialogListener {
                    override fun OnClick() {
                        // The address is read before removeAt, because afterwards the same
                        // position points at the next order or past the end.
                        val address = listener.adapter.orderList[listener.position].address
                        listener.adapter.orderList.removeAt(listener.position)
                        listener.adapter.notifyDataSetChanged()
                        // The last entry of statusArrayList is the single status setStatus offered
                        // for this list type, so this tests whether the order was just set in
                        // route.
                        if (listener.adapter.statusArrayList[listener.adapter.statusArrayList.size - 1] == "Order In Route") {
                            // Addresses under five characters are treated as unusable for
                            // navigation.
                            if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                val navigationIntentUri = Uri.parse("google.navigation:q=$address")
                                val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
                                mapIntent.setPackage("com.google.android.apps.maps")
                                listener.adapter.mContext.startActivity(mapIntent)
                            } else {
                                Toast.makeText(listener.adapter.mContext, "Could not get destination location", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val intent = Intent(listener.adapter.mContext, MainActivity::class.java)
                            // These flags replace the whole current task with a new MainActivity,
                            // so back navigation does not return to this list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            listener.adapter.mContext.startActivity(intent)
                            (listener.adapter.mContext as Activity).finish()
                        }
                    }
                })
            } else {
                MyApplication.errorAlert(listener.adapter.mContext as Activity, "Couldn't change order status", "Order Status")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            MyApplication.errorAlert(listener.adapter.mContext as Activity, "Couldn't change order status", "Order Status")
        }

    }
}
