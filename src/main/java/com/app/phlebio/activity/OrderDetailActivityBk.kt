/*
 * Shows one order's details and lets the technician move it forward by one status step. onCreate
 * reads the orderId and orderType extras, and setStatus derives the single allowed next status
 * from orderType. getOrderDetails then posts a request, and on the UI thread its reply fills
 * `order`, the header, the patient and order sections and the progress-notes list. The Status
 * button opens a dialog whose Update button calls changeStatus, which posts newStatus with the
 * notes. On success the alert's button either starts Google Maps navigation, when the new status
 * is in-route, or restarts MainActivity as a fresh task.
 */
package com.app.phlebio.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.customviews.NestedListView
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import okhttp3.FormBody

import org.json.JSONException
import org.json.JSONObject

class OrderDetailActivityBk : AppCompatActivity() {
    /**
     * Numeric status code that changeStatus sends as "status"; setStatus sets it from orderType,
     * and it stays 0 when orderType matches none of the listed constants.
     */
    var newStatus = 0
    /**
     * Filled field by field from the order-details reply and read by setData, by the dialog title
     * and by the navigation step; until that reply arrives it holds whatever Order() starts with.
     */
    var order = Order()
    var orderId = ""
    var orderType = ""
    /**
     * Spinner entries for the status dialog: index 0 is a prompt and at most one real status
     * follows it, and changeStatus uses the last entry to choose what happens after a successful
     * update.
     */
    var statusArrayList = ArrayList<String>()
    /**
     * Set from the "status" field of Order_Details in getOrderDetails.
     */
    var currentStatus = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        // The `!!` throws a NullPointerException when an extra is absent, so any caller starting
        // this screen must pass both strings.
        orderId = intent.getStringExtra("orderId")!!
        orderType = intent.getStringExtra("orderType")!!
        // This must run before the Status button can open the dialog, because the spinner adapter
        // is built from statusArrayList at that moment.
        setStatus()
        // The request is asynchronous, so the views stay unfilled until its reply is handled.
        getOrderDetails()
        findViewById<Button>(R.id.btnStatus).setOnClickListener { showDialog() }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
    }

    /**
     * Maps the order's current list type to the one status it may move to next. For example,
     * ACCEPTED_ORDERS gives newStatus 2 and the list ["Select Status", "Order In Progress"]. Each
     * call appends to the list, so it is called only once, from onCreate.
     */
    private fun setStatus() {

        statusArrayList.add("Select Status")
        when (orderType) {
            AppConstants.NEW_ORDERS -> {
                newStatus = 1
                statusArrayList.add("Confirm/Accepted")
            }
            AppConstants.ACCEPTED_ORDERS -> {
                newStatus = 2
                statusArrayList.add("Order In Progress")
            }
            AppConstants.PROGRESS_ORDERS -> {
                newStatus = 3
                statusArrayList.add("Order In Route")
            }
            AppConstants.IN_ROUTE_ORDERS -> {
                newStatus = 4
                statusArrayList.add("Order On Location")
            }
            AppConstants.ARRIVED_ORDERS -> {
                newStatus = 5
                statusArrayList.add("Order Performed")
            }
            AppConstants.PERFORMED_ORDERS -> {
                newStatus = 6
                statusArrayList.add("Order Delivered")
            }
            AppConstants.DELIVERED_ORDERS -> {
                newStatus = 7
                statusArrayList.add("Order Completed")
            }
        }
    }

    private fun showDialog() {


        // Reads the display width in pixels so the dialog can be sized relative to the screen.
        val wm = windowManager
        val d = wm.defaultDisplay
        val size = Point()
        d.getSize(size)
        val deviceWidth = size.x


        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        // Makes the dialog 80 pixels narrower than the screen, so a 1080-pixel-wide display gives
        // a 1000-pixel dialog, centred, with its height wrapping its content.
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        val txtOrder: TextView = dialog.findViewById(R.id.txtOrder)
        txtOrder.text = "Change the order status for #" + order.orderCode
        val etNotes: EditText = dialog.findViewById(R.id.etNotes)
        val btnCancel: Button = dialog.findViewById(R.id.btnCancel)
        val btnUpdate: Button = dialog.findViewById(R.id.btnUpdate)
        val spinnerStatus: Spinner = dialog.findViewById(R.id.spinnerStatus)
        // The spinner only shows the choices; the status that changeStatus sends comes from
        // newStatus, whichever entry is selected.
        val arrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, statusArrayList
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = arrayAdapter
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnUpdate.setOnClickListener {
            // The trim drops every character up to and including space, so notes made only of
            // blanks count as empty: the toast shows and the dialog stays open.
            val notes = etNotes.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(this@OrderDetailActivityBk, "Write any notes first", Toast.LENGTH_SHORT)
                    .show()
            } else {
                // The dialog is passed along so it can be dismissed once the server replies.
                changeStatus(dialog, notes)
            }
        }
        dialog.show()
    }

    private fun changeStatus(dialog: Dialog, notes: String) {
        // Technician id stored in preferences; an empty string is sent when none is stored.
        val techId: String = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // The key and value arrays are given in matching order, so tech_id goes with techId and
        // statusnotes with the trimmed notes.
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id", "status", "statusnotes"),
            arrayOf(techId, orderId, newStatus.toString(), notes)
        )
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                // Dismissing the dialog and showing alerts touch views, so this work is posted to
                // the UI thread.
                runOnUiThread {
                    // The dialog is closed before parsing; a malformed response shows the same alert
                    // as a refusal.
                    dialog.dismiss()
                    try {
                        val rootObj: JSONObject = JSONObject(response)
                        // This match on "OK" is case-sensitive, whereas getOrderDetails ignores
                        // case when it reads its own reply.
                        if (rootObj.getString("status") == "OK") {
                            MyApplication.singleActionWarningAlert(this@OrderDetailActivityBk,
                                "Order Status Changed Successfully",
                                "Order Status",
                                "Ok",
                                R.drawable.ic_circle_success,
                                R.color.fancyColorSuccess,
                                object : FancyAlertDialog.FancyAlertDialogListener {
                                    override fun OnClick() {
                                        val address = order.address
                                        // The last entry is "Order In Route" only when orderType
                                        // was PROGRESS_ORDERS, that is, when the order has just
                                        // been moved to status 3.
                                        if (statusArrayList[statusArrayList.size - 1] == "Order In Route") {
                                            // The address must be non-empty and at least 5
                                            // characters long; otherwise only a toast appears and
                                            // this screen stays open.
                                            if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                                val navigationIntentUri =
                                                    Uri.parse("google.navigation:q=" + address)
                                                // Builds a turn-by-turn navigation request for the
                                                // address and limits the intent to the Google Maps
                                                // package, so only that app is asked to handle it.
                                                val mapIntent =
                                                    Intent(Intent.ACTION_VIEW, navigationIntentUri)
                                                mapIntent.setPackage("com.google.android.apps.maps")
                                                this@OrderDetailActivityBk.startActivity(mapIntent)
                                                // The activity closes after handing off to
                                                // navigation, so pressing back from Maps does not
                                                // return to this order.
                                                this@OrderDetailActivityBk.finish()
                                            } else {
                                                Toast.makeText(this@OrderDetailActivityBk, "Could not get destination location", Toast.LENGTH_SHORT).show()
                                            }
                                        } else {
                                            val intent = Intent(
                                                this@OrderDetailActivityBk,
                                                MainActivity::class.java
                                            )
                                            // These flags clear the existing task and start
                                            // MainActivity as its new root, so pressing back
                                            // cannot return to this order screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            startActivity(intent)
                                            finish()
                                        }
                                    }
                                })
                        } else {
                            // A reply that parses but whose status is not "OK" shows the same
                            // error as a parse failure.
                            MyApplication.errorAlert(
                                this@OrderDetailActivityBk,
                                "Couldn't change order status",
                                "Order Status"
                            )
                        }
                    } catch (e: JSONException) {
                        // A missing "status" key or a body that is not JSON ends up here.
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivityBk, "Couldn't change order status", "Order Status")
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_CHANGE_STATUS, builder, true)
    }

    /**
     * Fetches one order and fills every section of the screen from the reply. The reply must have
     * status "OK" (in any case) and the objects Order_Details, Patient_details, Other_Information
     * and Progress_Notes.
     */
    private fun getOrderDetails() {
        val techId: String = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(
            arrayOf<String>("tech_id", "order_id"),
            arrayOf<String>(techId, orderId)
        )
        val webServiceHandler: WebServiceHandler = WebServiceHandler(this@OrderDetailActivityBk)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // The reply holds the patient's SSN, birth date and insurance, so only its arrival is logged.
                Log.e("OrderDetail", "Order details received for order $orderId")
                this@OrderDetailActivityBk.runOnUiThread {
                    try {
                        val jsonObject: JSONObject = JSONObject(response)
                        if (jsonObject.getString("status").equals("OK", ignoreCase = true)) {
                            val objOrderDetails = jsonObject.getJSONObject("Order_Details")
                            // getString throws a JSONException on any missing key, which stops
                            // filling at that point and shows the no-records alert; views already
                            // set keep their text.
                            order.orderId = objOrderDetails.getString("Order_id")
                            order.orderCode = objOrderDetails.getString("Order_code")
                            order.serviceDate = objOrderDetails.getString("Service_Date")
                            order.patientName = objOrderDetails.getString("Patient_name")
                            order.patientPhone = objOrderDetails.getString("Patient_Phone")
                            order.clientName = objOrderDetails.getString("Client_name")
                            order.address = objOrderDetails.getString("Address")
                            order.currentStatus = objOrderDetails.getString("current_status")
                            order.distance = objOrderDetails.getString("distance")
                            currentStatus = objOrderDetails.getString("status")
                            // setData runs as soon as the order fields are set, before the patient
                            // section is read, so a failure in a later section still leaves the
                            // header filled.
                            setData()
                            val patientObj: JSONObject =
                                jsonObject.getJSONObject("Patient_details")
                            // Each line shows its label alone when the server value is empty or
                            // null.
                            findViewById<TextView>(R.id.txtDOB).text =
                                setNotNullText(
                                    "Date of Birth: ",
                                    patientObj.getString("Patient_dob")
                                )
                            findViewById<TextView>(R.id.txtSSN).text =
                                setNotNullText("SSN: ", patientObj.getString("SSN"))
                            findViewById<TextView>(R.id.txtPrimeInsu).text =
                                setNotNullText(
                                    "Primary Insurance: ",
                                    patientObj.getString("Primary_Insurance_name")
                                )
                            findViewById<TextView>(R.id.txtPrimeInsuNumber).text =
                                setNotNullText(
                                    "Primary Insurance No.: ",
                                    patientObj.getString("Primary_Insurance_id")
                                )
                            findViewById<TextView>(R.id.txtSecInsu).text =
                                setNotNullText(
                                    "Secondary Insurance: ",
                                    patientObj.getString("Secondary_Insurance_name")
                                )
                            findViewById<TextView>(R.id.txtSecInsuNumber).text =
                                setNotNullText(
                                    "Secondary Insurance No.: ",
                                    patientObj.getString("Secondary_Insurance_id")
                                )
                            findViewById<TextView>(R.id.txtGender).text =
                                setNotNullText(
                                    "Gender: ",
                                    patientObj.getString("Patient_Gender")
                                )
                            findViewById<TextView>(R.id.txtFacility).text =
                                setNotNullText(
                                    "Facility: ",
                                    patientObj.getString("Facility_Name")
                                )
                            val orderInfoObj: JSONObject =
                                jsonObject.getJSONObject("Other_Information")
                            findViewById<TextView>(R.id.txtServices).text =
                                setNotNullText(
                                    "Services: ",
                                    orderInfoObj.getString("Service_name")
                                )
                            findViewById<TextView>(R.id.txtDxCode).text =
                                setNotNullText("Dx Code: ", orderInfoObj.getString("Dx_Code"))
                            findViewById<TextView>(R.id.txtTestTube).text =
                                setNotNullText(
                                    "Test Tube: ",
                                    orderInfoObj.getString("Test_Tube")
                                )
                            findViewById<TextView>(R.id.txtServiceDate1).text =
                                setNotNullText(
                                    "Service Date: ",
                                    orderInfoObj.getString("Service_Date")
                                )
                            findViewById<TextView>(R.id.txtFasting).text =
                                setNotNullText("Fasting: ", orderInfoObj.getString("Fasting"))
                            // Notes alone uses optString, so an absent key shows just "Notes: ",
                            // while every other field here needs its key to be present.
                            findViewById<TextView>(R.id.txtNotes).text =
                                setNotNullText("Notes: ", orderInfoObj.optString("Notes", ""))
                            findViewById<TextView>(R.id.txtLaboratory).text =
                                setNotNullText(
                                    "Laboratory: ",
                                    orderInfoObj.getString("Laboratory")
                                )
                            findViewById<TextView>(R.id.txtLabTest).text =
                                setNotNullText("Lab_Test: ", orderInfoObj.getString("Lab_Test"))
                            findViewById<TextView>(R.id.txtLabWarning).text =
                                setNotNullText("Warning: ", orderInfoObj.getString("Warning"))
                            findViewById<TextView>(R.id.txtUrgency).text =
                                setNotNullText("Urgency: ", orderInfoObj.getString("Urgency"))
                            findViewById<TextView>(R.id.txtCCInfo).text =
                                setNotNullText(
                                    "Results_CC_Info: ",
                                    orderInfoObj.getString("Results_CC_Information")
                                )
                            val progressObject: JSONObject =
                                jsonObject.getJSONObject("Progress_Notes")
                            // Progress_Notes must be a JSON object keyed by note, not an array, or
                            // getJSONObject throws and the catch below runs.
                            setProgressNotes(progressObject)
                        } else {
                            MyApplication.errorAlert(
                                this@OrderDetailActivityBk,
                                "Sorry, You don't have any records Now",
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivityBk, "Sorry, You don't have any records Now", "Orders")
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_ORDER_DETAILS, builder, true)
    }

    /**
     * Appends value to prefix unless value is empty or the literal text "null", which org.json's
     * getString returns for a JSON null. For example, ("SSN: ", "null") gives "SSN: ", and
     * ("Fasting: ", "Yes") gives "Fasting: Yes".
     */
    fun setNotNullText(prefix: String, value: String): String {
        var prefix = prefix
        if (!TextUtils.isEmpty(value) && value != "null") {
            prefix += value
        }
        return prefix
    }

    /**
     * Turns each key of the object whose value holds a non-empty message into one list row, packed
     * as "title::message::date". The title is the part of the key before its first underscore, so
     * key "Accepted_3" with message "Done" and date "d" becomes "Accepted::Done::d". Rows follow
     * the order that keys() returns.
     */
    fun setProgressNotes(rootProgressObject: JSONObject) {
        val notesList = ArrayList<String>()
        val iter: Iterator<String> = rootProgressObject.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            try {
                // A key whose value is not an object, or whose note has a message but no date,
                // throws here; the catch skips only that key and carries on with the rest.
                val progressObject: JSONObject = rootProgressObject.getJSONObject(key)
                if (progressObject.has("message") && !TextUtils.isEmpty(progressObject.getString("message")) && progressObject.getString(
                        "message"
                    ) != "null"
                ) {
                    // A key with no underscore is used whole as the title.
                    val title = key.split("_")[0]
                    notesList.add(
                        title + "::" + progressObject.getString("message")
                            .toString() + "::" + progressObject.getString("date").toString()
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val adapter: ArrayAdapter<String> =
            object : ArrayAdapter<String>(
                this@OrderDetailActivityBk,
                R.layout.row_progress_notes, R.id.txtTitle,
                notesList
            ) {
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    // super.getView inflates row_progress_notes and puts the whole packed string
                    // in txtTitle; the lines below replace it with the three separate parts.
                    val v: View = super.getView(position, convertView, parent)
                    // Splits the packed row back into the title, message and date fields built in
                    // setProgressNotes.
                    val title = notesList[position].split("::")[0]
                    val msg = notesList[position].split("::")[1]
                    val date = notesList[position].split("::")[2]
                    val txtTitle: TextView = v.findViewById(R.id.txtTitle)
                    val txtName: TextView = v.findViewById(R.id.txtName)
                    val txtDate: TextView = v.findViewById(R.id.txtDate)
                    txtTitle.text = title
                    txtName.text = msg
                    txtDate.text = date
                    return v
                }
            }
        // The adapter is replaced on each call, so the list shows only the notes from the latest
        // reply.
        findViewById<NestedListView>(R.id.listProgressNotes).adapter = adapter
    }

    /**
     * Copies the header fields from `order` into the view and makes the phone number tappable; it
     * relies on getOrderDetails having filled `order` first.
     */
    fun setData() {
        findViewById<TextView>(R.id.txtOrderId).text = "#" + order.orderCode
        findViewById<TextView>(R.id.txtPatientName).text = order.patientName
        findViewById<TextView>(R.id.txtServiceDate).text = order.serviceDate
        findViewById<TextView>(R.id.txtAddress).text = order.address
        findViewById<TextView>(R.id.txtClientName).text = order.clientName
        findViewById<TextView>(R.id.txtPhone).text = order.patientPhone
        findViewById<TextView>(R.id.txtPhone).setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            // The number is read from the TextView when it is tapped, trimmed, and handed to the
            // dialler without placing the call.
            callIntent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.txtPhone).text.toString().trim { it <= ' ' })
            try {
                startActivity(callIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@OrderDetailActivityBk, "Something is not Right", Toast.LENGTH_SHORT).show()
            }

        }
    }
}
