/*
 * onResponse may be called from an OkHttp worker thread, so all dialog and view work is posted to
 * the UI thread. The progress dialog is dismissed first. The reply's status field then decides
 * between a success alert and an error alert. The patient list is reloaded only when the user taps
 * the success alert's button, and only for a full reload on PatientsActivity.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.widget.CheckBox
import android.widget.LinearLayout
import com.app.phlebio.R
import com.app.phlebio.activity.PatientsActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the reply to a patient's collect or reject. A single-order reject (layoutIds given)
 * drops that order's box from the collect dialog still open; any other success reloads the
 * patient list.
 */
class ChangeStatusServiceListener(
    val activity: Activity, val adapter: PatientAdapter, val position: Int, val dialog: Dialog,
    val notes: String, val layoutIds: LinearLayout?, val ids: String, val type: String
) : WebServiceListener {

    override fun onResponse(response: String) {
        Log.e("PatientStatus", response)
        activity.runOnUiThread {
            dialog.dismiss()
            try {
                val jsonObject = JSONObject(response)
                // A reply that is not JSON, or that has no status field, throws JSONException.
                // That is only logged, so the user sees no alert.
                if (jsonObject.getString("status") == "OK") {
                    if (layoutIds != null) {
                        // The loop runs from the last child down, so removeViewAt does not shift
                        // the children still to be checked. Every child must be a tagged CheckBox,
                        // or the cast or the tag read throws.
                        for (i in layoutIds.childCount - 1 downTo 0) {
                            if ((layoutIds.getChildAt(i) as CheckBox).tag.toString() == ids) {
                                layoutIds.removeViewAt(i)
                            }
                        }
                    }
                    MyApplication.singleActionWarningAlert(activity, jsonObject.optString("message", "Order status changed"),
                            "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                            object : FancyAlertDialog.FancyAlertDialogListener {
                                override fun OnClick() {
                                    // The list is cleared before getPatients refills it, so the
                                    // reload does not append to the old rows.
                                    if (layoutIds == null && activity is PatientsActivity) {
                                        adapter.patientList.clear()
                                        activity.getPatients()
                                    }
                                }
                            })
                } else {
                    MyApplication.errorAlert(activity, jsonObject.optString("message", "Couldn't change order status"), "Order Status")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
