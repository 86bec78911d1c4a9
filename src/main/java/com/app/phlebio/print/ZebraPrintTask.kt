package com.app.phlebio.print

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Sends a ZPL file, as raw bytes, to the label printer's raw port on a worker thread. The
 * printer's address is the setting "phlebio.printer" (host:port). Progress and outcome go to
 * the listener, on that thread.
 */
class ZebraPrintTask(val file: File, private val listener: PrintTaskListener) {

    var status = "Waiting"
        private set

    fun start() {
        Thread {
            val success = try {
                val (host, port) = printerAddress.split(":")
                Socket().use { socket ->
                    update("Connecting to $host")
                    socket.connect(InetSocketAddress(host, port.toInt()), TIMEOUT_MS)
                    update("Sending ${file.name}")
                    socket.getOutputStream().write(file.readBytes())
                    socket.getOutputStream().flush()
                }
                update("Sent")
                true
            } catch (e: Exception) {
                update("Failed: ${e.message}")
                false
            }
            listener.taskFinished(success)
        }.start()
    }

    private fun update(newStatus: String) {
        status = newStatus
        listener.taskUpdate(this)
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        val printerAddress: String get() = System.getProperty("phlebio.printer", "localhost:9100")
    }
}
