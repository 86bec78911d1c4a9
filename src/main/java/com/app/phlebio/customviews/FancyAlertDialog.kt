/*
 * Builds a fresh Dialog each time show() is called and fills the icon, title, message and
 * background colour from the constructor values. It wires the positive button, and the negative
 * button only when negativeText is non-null. The Dialog is not cancelable, so only a button closes
 * it.
 */
package com.app.phlebio.customviews

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.app.phlebio.R

/**
 * An alert with an icon and a coloured panel: one button, or two when a negative text is given.
 * Each button dismisses the dialog, then runs its listener.
 */
class FancyAlertDialog(
    private val activity: Activity, val title: String, val message: String, private val icon: Int,
    private val color: Int, val positiveText: String = "Ok",
    private val positive: FancyAlertDialogListener? = null, val negativeText: String? = null,
    private val negative: FancyAlertDialogListener? = null
) {

    interface FancyAlertDialogListener {
        fun OnClick()
    }

    fun show() {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and taps outside do not close the dialog, so one of the listeners always
        // decides what follows.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_fancy_alert)
        // color is a resource id used as the panel's background resource.
        dialog.findViewById<View>(R.id.layoutFancy).setBackgroundResource(color)
        dialog.findViewById<ImageView>(R.id.imgFancyIcon).setImageResource(icon)
        dialog.findViewById<TextView>(R.id.txtFancyTitle).text = title
        dialog.findViewById<TextView>(R.id.txtFancyMessage).text = message
        val btnPositive = dialog.findViewById<Button>(R.id.btnFancyPositive)
        btnPositive.text = positiveText
        btnPositive.setOnClickListener {
            // The dialog is dismissed before the listener runs, so the listener can open another
            // dialog or reload the screen.
            dialog.dismiss()
            positive?.OnClick()
        }
        if (negativeText != null) {
            val btnNegative = dialog.findViewById<Button>(R.id.btnFancyNegative)
            // The negative button is made visible only here, when a negative text was given.
            btnNegative.visibility = View.VISIBLE
            btnNegative.text = negativeText
            btnNegative.setOnClickListener {
                dialog.dismiss()
                negative?.OnClick()
            }
        }
        // A dialog shown over a finishing Activity can fail to attach its window, so show is
        // skipped then.
        if (!activity.isFinishing) dialog.show()
    }
}
