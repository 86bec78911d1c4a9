/*
 * Click handler that closes the dialog passed in when its view is tapped.
 */
package com.app.phlebio.adapter

import android.app.Dialog
import android.view.View

class SubjectsAdapterShowDialogListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(it: View) {
        dialog.dismiss()
    }


}
