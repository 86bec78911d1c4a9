/*
 * Logs the reply to an order file request and posts it to GetFileRunnable on the adapter
 * activity's UI thread.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.util.Log

import com.app.phlebio.service.WebServiceListener

internal class GetFileListener(val adapter: OrderAdapter) : WebServiceListener {

    override fun onResponse(response: String) {
        Log.e("ZPLFILE", response)
        (adapter.mContext as Activity).runOnUiThread(GetFileRunnable(this, response))
    }

}
