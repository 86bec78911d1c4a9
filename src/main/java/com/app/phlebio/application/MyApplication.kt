/*
 * onCreate stores the application context in the companion object, and isConnectingToInternet and
 * the preference helper read it later. The alert helpers each build a FancyAlertDialog and show
 * it. They differ only in icon, colour, button texts and listeners.
 */
package com.app.phlebio.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.app.phlebio.R
import com.app.phlebio.customviews.FancyAlertDialog

/**
 * Holds the process-wide context that the context-free helpers use, and the app's alert dialogs.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This runs before any Activity or Service is created. Any read of appContext before this
        // point throws UninitializedPropertyAccessException.
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context

        fun isConnectingToInternet(): Boolean {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no network, which gives false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * The caller picks the icon and colour, for example the success icon and colour for a
         * status change.
         */
        fun singleActionWarningAlert(activity: Activity, message: String, title: String, buttonText: String,
                                     icon: Int, color: Int, listener: FancyAlertDialog.FancyAlertDialogListener) {
            FancyAlertDialog(activity, title, message, icon, color, buttonText, listener).show()
        }

        /**
         * Passing a negative text makes the dialog show its second button.
         */
        fun doubleActionWarningAlert(activity: Activity, message: String, title: String, positiveText: String,
                                     negativeText: String, positive: FancyAlertDialog.FancyAlertDialogListener,
                                     negative: FancyAlertDialog.FancyAlertDialogListener) {
            FancyAlertDialog(activity, title, message, R.drawable.ic_warning_alert, R.color.fancyColorWarning,
                    positiveText, positive, negativeText, negative).show()
        }

        /**
         * These three alerts have the default "Ok" button and no listener, so the button only
         * dismisses them.
         */
        fun errorAlert(activity: Activity, message: String, title: String) {
            FancyAlertDialog(activity, title, message, R.drawable.ic_error, R.color.fancyColorError).show()
        }

        fun warningAlert(activity: Activity, message: String, title: String) {
            FancyAlertDialog(activity, title, message, R.drawable.ic_warning_alert, R.color.fancyColorWarning).show()
        }

        fun alertDialog(activity: Activity, message: String, title: String) {
            FancyAlertDialog(activity, title, message, R.drawable.ic_circle_information, R.color.fancyColorInfo).show()
        }
    }
}
