/*
 * Html calls getDrawable for each img source and gets an empty placeholder straight away. An
 * OkHttp call fetches and decodes the image in the background. On the main thread the bitmap then
 * goes into the placeholder, which takes the bitmap's size, and the TextView's text is reassigned
 * so it lays out again.
 */
package com.app.phlebio.helper

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.TextView
import com.app.phlebio.service.WebServiceHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads each <img> of a message off the UI thread and redraws the TextView when it arrives.
 */
class URLImageParser(val textView: TextView?, val context: Context) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val holder = UrlDrawable()
        WebServiceHandler.client.newCall(Request.Builder().url(source).build()).enqueue(object : Callback {
            // If the request fails, the placeholder stays empty and zero-sized, so nothing is
            // shown.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // When the body is missing or the bytes do not decode, the callback returns and
                // the placeholder stays empty.
                val bitmap = response.body()?.byteStream()?.use { BitmapFactory.decodeStream(it) } ?: return
                // Views may be changed only on the main thread, so the update is posted to the
                // main looper.
                Handler(Looper.getMainLooper()).post {
                    val image = BitmapDrawable(context.resources, bitmap)
                    image.setBounds(0, 0, bitmap.width, bitmap.height)
                    holder.drawable = image
                    // The placeholder starts with zero bounds. Setting them to the bitmap's size
                    // makes the relayout reserve space for the image.
                    holder.setBounds(0, 0, bitmap.width, bitmap.height)
                    // Setting the text again makes the TextView measure and draw the now-filled
                    // placeholder. With a null TextView nothing is redrawn.
                    textView?.text = textView?.text
                }
            }
        })
        return holder
    }

    /** Draws the loaded image once there is one. */
    class UrlDrawable : BitmapDrawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            // Before the image arrives, drawable is null and nothing is drawn.
            drawable?.draw(canvas)
        }
    }
}
