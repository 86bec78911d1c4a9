/*
 * Shows the patient list for one client, with the header totals and a row for each patient order.
 * onCreate reads the client ID and starts a chain of two requests. getReasons loads the reject
 * reasons, and only after an OK reply does it call getPatients. getPatients then builds the
 * adapter from the patient list and both reason lists together. Tapping a row opens
 * NewOrdersActivity for that patient, and permission results are forwarded to a helper held in the
 * companion object.
 */
package com.app.phlebio.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.PatientAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Patient
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_patients.*

import okhttp3.FormBody

import org.json.JSONException
import org.json.JSONObject

class PatientsActivity : AppCompatActivity() {

    /**
     * Filled from the "clientID" intent extra in onCreate and later sent as client_id by
     * getPatients.
     */
    var clientID: String = ""
    /**
     * Row positions in the list view index this list directly, because the adapter is built from
     * it.
     */
    var patientList: ArrayList<Patient> = ArrayList()
    /**
     * Kept parallel with reasonIDList: index i in both lists comes from the same element of
     * "reasonlist".
     */
    var reasonList: ArrayList<String> = ArrayList()
    var reasonIDList: ArrayList<String> = ArrayList()
    /**
     * Passed to PermissionHelper so that the matching results arriving in
     * onRequestPermissionsResult can be recognised.
     */
    val REQUEST_WRITE_PERMISSION = 111

    companion object{
        /**
         * Shared by every instance of the activity; each onCreate replaces it with a helper bound
         * to the newest activity.
         */
        var permissionHelper: PermissionHelper?=null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patients)


        permissionHelper = PermissionHelper(this@PatientsActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)
        // The activity requires a clientID extra; the !! throws NullPointerException when it is
        // absent.
        clientID = intent.getStringExtra("clientID")!!
        // Patients load only after the reasons succeed, so the adapter always receives filled
        // reason lists alongside the patients.
        getReasons()
        // Status is stored as a string and converted with toInt, so "2" is sent as the int 2; a
        // non-numeric status throws here.
        listPatients.setOnItemClickListener { parent, view, position, id ->
            startActivity(
                Intent(this, NewOrdersActivity::class.java)
                    .putExtra("name", patientList[position].patientName)
                    .putExtra("clientId", patientList[position].clientID)
                    .putExtra("patientId", patientList[position].patientID)
                    .putExtra("status", patientList[position].status.toInt())
            )
        }

        imgBack.setOnClickListener {
            onBackPressed()
        }

    }

    private fun getReasons() {
        // Names and values are paired by index between the two arrays.
        val builder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("user"))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Reasons", response)
                // Parsing, list updates and alerts are moved onto the UI thread, since views and
                // dialogs are touched there.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        // Any status other than "OK" shows the alert, and getPatients is never
                        // called.
                        if (jsonObject.getString("status") == "OK") {
                            val jsonArray = jsonObject.getJSONArray("reasonlist")
                            // An empty array gives an empty range, so no reasons are added but
                            // getPatients still runs.
                            for (i in 0..jsonArray.length() - 1) {
                                var jsonObject = jsonArray.getJSONObject(i)
                                // The numeric id is kept as text, so 3 becomes "3".
                                reasonIDList.add(jsonObject.getInt("id").toString())
                                reasonList.add(jsonObject.getString("reason"))
                            }

                            getPatients()
                        } else {
                            MyApplication.errorAlert(
                                this@PatientsActivity,
                                "Couldn't get reasons",
                                "Reasons"
                            )
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON is logged and shown as the same alert as a refusal.
                        e.printStackTrace()
                        MyApplication.errorAlert(this@PatientsActivity, "Couldn't get reasons", "Reasons")
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_REJECT_REASONS, builder, true)
    }

    fun getPatients() {
        // Falls back to an empty tech_id when no user ID has been stored.
        val techId: String? = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id","client_id"), arrayOf(techId,clientID))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Patients",response)
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {
                            // Header values come from the top-level reply, not from individual
                            // orders.
                            textName.setText(jsonObject.getString("client_name"))
                            txtTotal.setText(jsonObject.getInt("total_patients").toString())
                            txtCollected.setText(jsonObject.getInt("total_collectedpatient").toString())
                            val jsonArray = jsonObject.getJSONArray("Order_Details")

                            for (i in 0..jsonArray.length() - 1) {
                                var jsonObject = jsonArray.getJSONObject(i)
                                var patient = Patient()
                                // Only the first order's code is kept; an empty orderlist throws
                                // JSONException, which the catch below turns into the alert.
                                patient.orderCode = jsonObject.getJSONArray("orderlist").getJSONObject(0).getString("ordercode")
                                var labcodes = ""
                                // Joins lab test names with commas; names CBC and LIPID build
                                // "CBC,LIPID," before the trim below.
                                for (ii in 0..jsonObject.getJSONArray("labtest").length() - 1) {
                                    labcodes = labcodes+jsonObject.getJSONArray("labtest").getJSONObject(ii).getString("labtestname")+","

                                }

                                // drop the trailing comma
                                if (labcodes.isNotEmpty())
                                    labcodes  = labcodes.substring(0,labcodes.length-1)

                                patient.labTestCode = labcodes
                                // The full orderlist is stored as JSON text rather than as parsed
                                // objects.
                                patient.ordersArray = jsonObject.getJSONArray("orderlist").toString()
                                patient.orderID = jsonObject.getInt("order_id")
                                patient.clientID = jsonObject.getString("client_id")
                                patient.patientID = jsonObject.getString("patient_id")
                                patient.patientName = jsonObject.getString("patient_name")
                                patient.patientDob = jsonObject.getString("patient_dob")
                                patient.totalOrders = jsonObject.getString("total_orders")
                                patient.room = jsonObject.getString("room")
                                patient.drawTimePicture = jsonObject.getInt("drawtimepicture")
                                patient.drawTime = jsonObject.getString("drawtime")
                                patient.warningStatus = jsonObject.getInt("warningstatus")
                                patient.urgency = jsonObject.getString("Urgency")
                                patient.status = jsonObject.getString("status")
                                patient.statusName = jsonObject.getString("status_name")

                                // A missing key in any entry throws before this add, leaving the
                                // earlier patients in the list with no adapter set.
                                patientList.add(patient)
                            }
                            // The adapter is set only once all entries have parsed.
                            listPatients.adapter = PatientAdapter(this@PatientsActivity,R.layout.row_patient,patientList,reasonIDList,reasonList)
                        } else {
                            // Shows the server's message when one is present, otherwise the
                            // default text.
                            MyApplication.errorAlert(this@PatientsActivity,jsonObject.optString("message","Couldn't get patient list"),"Patient List")
                        }
                    }
                    catch (e:JSONException){
                        e.printStackTrace()
                        MyApplication.errorAlert(this@PatientsActivity, "Couldn't get patient list", "Patient List")
                    }


                }

            }
        })
        webServiceHandler.post(AppConstants.URL_GET_PATIENTS, builder, true)
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results that arrive before any helper has been created are ignored.
        if (permissionHelper == null) return
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
