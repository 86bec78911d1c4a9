/*
 * Receives the ZPL-file reply, logs it, and passes it to OrderPrintBarsAdapterResponseRunnable on
 * the adapter's Activity UI thread.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.util.Log

import com.app.phlebio.service.WebServiceListener

class OrderPrintBarsAdapterGetFileListener(val adapter: OrderPrintBarsAdapter) : WebServiceListener {
    override fun onResponse(response: String) {
        Log.e("SingleZPL", response)
        (adapter.mContext as Activity).runOnUiThread(OrderPrintBarsAdapterResponseRunnable(this, response))

    }

}
