/*
 * Click handler that only dismisses the dialog it was given, whichever view was clicked.
 */
package com.app.phlebio.adapter

import android.app.Dialog
import android.view.View

internal class DismissClickListener(private var dialog: Dialog) : View.OnClickListener {
    override fun onClick(it: View) {
        dialog.dismiss()
    }
}
