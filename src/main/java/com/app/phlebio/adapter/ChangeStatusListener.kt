/*
 * Logs the reply to an order status change and posts it, with the dialog and list position, to
 * ChangeStatusRunnable on the adapter activity's UI thread.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log

import com.app.phlebio.service.WebServiceListener

internal class ChangeStatusListener(val adapter: OrderAdapter, val dialog: Dialog, val position: Int) : WebServiceListener {

    override fun onResponse(response: String) {
        Log.e("Change Status", response)
        (adapter.mContext as Activity).runOnUiThread(ChangeStatusRunnable(this, response))
    }

}
