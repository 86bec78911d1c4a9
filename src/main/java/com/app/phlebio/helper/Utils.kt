/*
 * downloadFile fetches a URL with the shared OkHttp client and saves the body under
 * files/downloads. The open flag then sends the file to printFile, which runs a ZebraPrintTask, or
 * to openFile, which starts a viewer through the FileProvider. The network, file and printer
 * callbacks run off the UI thread, so every alert, toast and startActivity is posted with
 * runOnUiThread.
 */
package com.app.phlebio.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.app.phlebio.application.MyApplication
import com.app.phlebio.print.PrintTaskListener
import com.app.phlebio.print.ZebraPrintTask
import com.app.phlebio.service.WebServiceHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.URLConnection

object Utils {

    /**
     * Downloads url into the app's files off the UI thread. With open false the file is a label
     * and goes to the printer; with true it is opened with the app that views its type.
     */
    fun downloadFile(url: String, activity: Activity, open: Boolean) {
        val request = Request.Builder().url(url).build()
        WebServiceHandler.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Download", "$url: $e")
                activity.runOnUiThread { MyApplication.errorAlert(activity, "Unable to download file", "Download") }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status goes through onFailure, so it gets the same alert as a network
                // error.
                if (!response.isSuccessful) {
                    onFailure(call, IOException("HTTP " + response.code()))
                    return
                }
                val dir = File(activity.filesDir, "downloads").apply { mkdirs() }
                val file = File(dir, url.substringAfterLast('/').substringBefore('?').ifEmpty { "download" })
                // The body is copied on the OkHttp worker thread, so the UI thread is not blocked.
                response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                if (open) openFile(file, activity) else printFile(file, activity)
            }
        })
    }

    private fun printFile(file: File, activity: Activity) {
        // ZebraPrintTask calls the listener on its own thread, which is why taskFinished moves to
        // the UI thread before showing anything.
        ZebraPrintTask(file, object : PrintTaskListener {
            override fun taskUpdate(printTask: ZebraPrintTask) {
                // status is read here, right after ZebraPrintTask sets it, so each step of the
                // print is logged.
                Log.e("Print", printTask.status)
            }

            override fun taskFinished(success: Boolean) {
                activity.runOnUiThread {
                    if (success) {
                        Toast.makeText(activity, "Label sent to the printer", Toast.LENGTH_SHORT).show()
                    } else {
                        MyApplication.errorAlert(activity, "Unable to reach the printer", "Print")
                    }
                }
            }
        }).start()
    }

    private fun openFile(file: File, activity: Activity) {
        // The downloads directory must be covered by the app's FileProvider paths, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "*/*"
        // The read grant lets the chosen app open this private file through the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, "No app can open " + file.name, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
