package com.app.phlebio.service

/**
 * Receives the raw body of a reply, on the network thread.
 */
interface WebServiceListener {
    /**
     * Runs off the main thread, so post to the main looper before touching views.
     */
    fun onResponse(response: String)
}
