package com.app.phlebio.service

import android.content.Context
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLConnection

/**
 * Sends the app's requests with OkHttp and hands each reply body to serviceListener. A request
 * that gets no reply hands on a JSON body with a non-OK status and the failure as its message.
 */
class WebServiceHandler(val context: Context) {

    @JvmField
    var serviceListener: WebServiceListener? = null

    fun setServiceListener(listener: WebServiceListener) {
        serviceListener = listener
    }

    /** Posts the form; async true enqueues it, false runs it on the calling thread. */
    fun post(url: String, builder: FormBody.Builder, async: Boolean) {
        send(Request.Builder().url(url).post(builder.build()).build(), async)
    }

    fun postMultiPart(url: String, builder: MultipartBody.Builder) {
        send(Request.Builder().url(url).post(builder.build()).build(), true)
    }

    fun get(url: String) {
        send(Request.Builder().url(url).get().build(), true)
    }

    private fun send(request: Request, async: Boolean) {
        val call = client.newCall(request)
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("WebServiceHandler", "${request.url()}: $e")
                val body = JSONObject().put("status", "ERROR").put("message", "Network error: ${e.message}")
                serviceListener?.onResponse(body.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string() ?: ""
                serviceListener?.onResponse(body)
            }
        }
        if (async) {
            call.enqueue(callback)
        } else {
            try {
                callback.onResponse(call, call.execute())
            } catch (e: IOException) {
                callback.onFailure(call, e)
            }
        }
    }

    companion object {
        val client = OkHttpClient()

        /** A form of names[i] = values[i]; a null value is sent empty. */
        fun createBuilder(names: Array<String>, values: Array<out String?>): FormBody.Builder {
            val builder = FormBody.Builder()
            for (i in names.indices) {
                builder.add(names[i], values[i] ?: "")
            }
            return builder
        }

        fun createMultiPartBuilder(names: Array<String>, values: Array<String>): MultipartBody.Builder {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (i in names.indices) {
                builder.addFormDataPart(names[i], values[i])
            }
            return builder
        }

        /** [0] the file name after the last '/', [1] its media type, guessed from the name. */
        fun getFileNameAndType(path: String): Array<String> {
            val name = path.substring(path.lastIndexOf('/') + 1)
            val type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            return arrayOf(name, type)
        }
    }
}
