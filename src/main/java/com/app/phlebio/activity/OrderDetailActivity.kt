/*
 * Shows one order to a technician and lets them mark its specimens collected, reject it, open its
 * messages screen or download its print file. On create, the order id and status come from the
 * intent. Reject reasons are fetched first, and only after they load does getOrderDetails fill the
 * shared order, currentStatus, bar list and detail views. The collect and reject buttons open a
 * dialog whose checks depend on the intent status, and changeStatus posts the result with the
 * currentStatus read from the details reply. Printing goes through the shared permissionHelper,
 * whose granted callback calls getFile; every network reply is handled on the UI thread, and JSON
 * errors become alerts.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.adapter.OrderPrintBarsAdapter
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_order_details.*

import org.json.JSONException
import org.json.JSONObject

class OrderDetailActivity : AppCompatActivity(), PermissionHelper.PermissionCallback {
    /**
     * Set only by the picker callbacks and reset to false each time a dialog opens, so every
     * status dialog needs its own date pick and time pick.
     */
    private var isDateSelected: Boolean = false
    private var isTimeSelected: Boolean = false
    /**
     * Last picked or current date and time. mMonth is kept 1-based (January is 1), unlike Calendar
     * and DatePickerDialog, which count from 0.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    private var mHour: Int = 0
    private var mMinute: Int = 0
    /**
     * Chosen in changeStatus: 1 for a reject and 4 otherwise. Only its check against 4 picks which
     * endpoint gets the post.
     */
    var newStatus: Int = 0
    /**
     * Status passed in the intent, 0 when absent. It decides which action buttons show and whether
     * the collect dialog demands locality, date and time.
     */
    var status: Int = 0
    /**
     * Request code handed to PermissionHelper for the storage permission request.
     */
    val REQUEST_WRITE_PERMISSION = 111
    /**
     * Filled field by field from the order details reply; setData reads it, so it only holds real
     * data after that reply succeeds.
     */
    var order = Order()
    var orderId = ""
    var statusArrayList = ArrayList<String>()
    /**
     * The order's "status" value from the details reply. It is sent as the status field of every
     * change request, not newStatus.
     */
    var currentStatus: String = ""
    private val ctx: Context = this
    private var c: Calendar? = null
    /**
     * reasonList and reasonIDList are parallel: the same index holds a reason's text and its id.
     * Both are appended to and never cleared.
     */
    var reasonList = ArrayList<String>()
    var reasonIDList = ArrayList<String>()
    /**
     * One Order per lab test, appended by each details reply and shown by OrderPrintBarsAdapter.
     */
    var barsList = ArrayList<Order>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)

        // Stored in the companion object, so it is shared by every instance of this activity, and
        // each onCreate replaces it with one bound to the newest instance.
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)

        mYear = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so 1 is added to keep mMonth 1-based; in March, 2 becomes
        // 3.
        mMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        mMinute = Calendar.getInstance().get(Calendar.MINUTE)

        // The double-bang makes onCreate throw if the intent carries no orderId.
        orderId = intent.getStringExtra("orderId")!!
        status = intent.getIntExtra("status", 0)


        // The details load is chained inside this call's success branch, so the screen stays empty
        // if the reasons request fails.
        getReasons()

        btnStatus.visibility = View.GONE

        // Status 4 hides both actions, status 3 shows both, and any other value, including the
        // default 0, shows only reject.
        if (status == 4) {
            layoutCollect.visibility = View.GONE
            layoutReject.visibility = View.GONE
        } else if (status == 3) {
            layoutCollect.visibility = View.VISIBLE
            layoutReject.visibility = View.VISIBLE
        } else {
            layoutCollect.visibility = View.GONE
            layoutReject.visibility = View.VISIBLE
        }

        layoutCollect.setOnClickListener {
            showDialog("collect")

        }

        layoutReject.setOnClickListener {
            showDialog("reject")
        }

        imgBack.setOnClickListener {
            finish()
        }
        layoutPrint.setOnClickListener {
            // The helper is asked to request the permission, and its callbacks below decide
            // whether the file gets fetched.
            if (permissionHelper != null)
                permissionHelper?.request(this)
        }
        layoutMessage.setOnClickListener {
            startActivity(
                Intent(this@OrderDetailActivity, OrderSubjectsActivity::class.java)
                    .putExtra("orderId", orderId)
                    .putExtra("orderCode", order.orderCode)
            )
        }
    }

    /**
     * Posts the reject reasons request, then on an "OK" reply appends each entry's id and text to
     * the two parallel lists and calls getOrderDetails. Any other status, or a reply that is not
     * valid JSON or lacks a key, shows an error alert and stops the chain.
     */
    private fun getReasons() {


        val formBuilder = WebServiceHandler.createBuilder(
            arrayOf("user"),
            arrayOf("user")
        )
        val serviceHandler = WebServiceHandler(this@OrderDetailActivity)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Reasons", response)

                // Views and the lists are touched here, so the reply is moved onto the UI thread.
                this@OrderDetailActivity.runOnUiThread {

                    try {
                        val jsonObject = JSONObject(response)
                        // This local status shadows the activity's status field inside the
                        // listener.
                        val status = jsonObject.getString("status")

                        if (status == "OK") {

                            val reasonArray = jsonObject.getJSONArray("reasonlist")
                            for (l in 0 until reasonArray.length()) {
                                val objReason = reasonArray.getJSONObject(l)
                                reasonIDList.add(objReason.getInt("id").toString())
                                reasonList.add(objReason.getString("reason"))
                            }


                            getOrderDetails()


                        } else {
                            MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Couldn't get reasons",
                                "Reasons"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Couldn't get reasons", "Reasons")
                    }
                }
            }
        })
        serviceHandler.post(AppConstants.URL_GET_REJECT_REASONS, formBuilder, true)

    }

    /**
     * Builds and shows the status dialog for type "collect" or "reject". The type sets the title
     * and whether the draw block shows. The intent status decides which inputs are checked before
     * changeStatus is called.
     */
    private fun showDialog(type: String) {
        // Cleared so a date or time picked in an earlier dialog does not satisfy this one.
        isDateSelected = false
        isTimeSelected = false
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
        // Leaves an 80-pixel margin in total: a 1080-pixel-wide display gives a 1000-pixel dialog.
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER

        dialog.window!!.attributes = lp


        val txtOrder: TextView = dialog.findViewById(R.id.txtOrder)
        txtOrder.text = "Change the order status for #" + order.orderCode
        val etNotes: EditText = dialog.findViewById(R.id.etNotes)
        val btnCancel: Button = dialog.findViewById(R.id.btnCancel)
        val btnUpdate: Button = dialog.findViewById(R.id.btnUpdate)
        val spinnerLocality: Spinner = dialog.findViewById(R.id.spinnerLocality)
        val etOther: EditText = dialog.findViewById(R.id.etOther)
        val layoutDraw: LinearLayout = dialog.findViewById(R.id.layoutDraw)
        val etDrawDate: EditText = dialog.findViewById(R.id.etDrawDate)
        val etDrawTime: EditText = dialog.findViewById(R.id.etDrawTime)
        val txtTitle : TextView = dialog.findViewById(R.id.txtTitle)

        if (type == "collect")
            txtTitle.text = "Collect Specimens"

        val spinnerStatus: Spinner = dialog.findViewById(R.id.spinnerStatus)
        val txtStatus: TextView = dialog.findViewById(R.id.txtStatus)

        // Both status controls are hidden, so the new status comes only from the type and never
        // from a spinner.
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE

        btnCancel.setOnClickListener { dialog.dismiss() }

        etDrawDate.setOnClickListener { show_Datepicker(etDrawDate) }
        etDrawTime.setOnClickListener { show_Timepicker(etDrawTime) }
        // The draw block (locality, date, time) shows for every type except "reject".
        if (type != "reject")
            layoutDraw.visibility = View.VISIBLE
        else
            layoutDraw.visibility = View.GONE

        spinnerLocality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                arg0: AdapterView<*>, arg1: View?, position: Int,
                id: Long
            ) {
                // Only the item at position 5 needs free text. Leaving it clears etOther, so text
                // typed earlier is not sent with another locality.
                if (position == 5) {
                    etOther.visibility = View.VISIBLE
                } else {
                    etOther.visibility = View.GONE
                    etOther.text.clear()
                }

            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }


        btnUpdate.setOnClickListener {
            // Notes are trimmed, so notes made only of spaces count as empty below.
            val notes = etNotes.text.toString().trim()

            val other = etOther.text.toString()
            // Stays empty unless the locality is read below, and that empty value is then passed
            // on to changeStatus.
            var drawLocality = ""
            // Locality, other text, date and time are checked only when the intent status is 3 and
            // this is not a reject; each failed check shows a toast and keeps the dialog open.
            if (status == 3 && type != "reject") {
                drawLocality = spinnerLocality.selectedItem.toString()
                // Position 0 counts as no choice, so the first spinner item can never be
                // submitted.
                if (spinnerLocality.selectedItemPosition == 0) {
                    Toast.makeText(
                        this@OrderDetailActivity,
                        "Select draw locality first",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                } else if (spinnerLocality.selectedItemPosition == 5) {
                    if (TextUtils.isEmpty(other)) {
                        Toast.makeText(
                            this@OrderDetailActivity,
                            "Please fill other field",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                }
                // Both flags are needed because the draw date sent to the server joins the two
                // fields.
                if (!isDateSelected || !isTimeSelected) {
                    Toast.makeText(
                        this@OrderDetailActivity,
                        "Please select date and time",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }
            // Notes are required for every type and status, after the draw checks have passed.
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(this@OrderDetailActivity, "Write any notes first", Toast.LENGTH_SHORT)
                    .show()
            } else {
                changeStatus(dialog, notes, other, drawLocality, etDrawDate, etDrawTime, type)
            }
        }
        dialog.show()
    }

    /**
     * Builds the form for the chosen action and posts it to the collected or rejected endpoint.
     * The dialog is dismissed when the reply arrives, whatever it holds. On "OK" a success alert
     * leads back to NewMainActivity, and anything else shows an error alert while the activity
     * stays open.
     */
    private fun changeStatus(
        dialog: Dialog,
        notes: String,
        other: String,
        drawLocality: String,
        etDrawDate: EditText,
        etDrawTime: EditText,
        type: String
    ) {
        if (type == "reject")
            newStatus = 1
        else
            newStatus = 4
        // The technician id is read from shared preferences, with an empty string as the default.
        val techId = SharedPreferenceUtility.getInstance()
            .get(AppConstants.PREF_USER_ID, "")

        var formBuilder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id", "status", "statusnotes"),
            arrayOf(techId, orderId, currentStatus, notes)
        )
        // Same condition as the dialog's checks, so draw fields are sent only when they were
        // validated; otherwise the four-field form above is used.
        if (status == 3 && type != "reject") {
            // Gives "yyyy-MM-dd HH:mm", e.g. "2024-03-05 09:07"; each dialog requires both pickers
            // to be used in it.
            val dateTime = etDrawDate.text.toString() + " " + etDrawTime.text.toString()
            formBuilder = WebServiceHandler.createBuilder(
                arrayOf(
                    "tech_id",
                    "order_id",
                    "status",
                    "statusnotes",
                    "draw_locality",
                    "other_data",
                    "drawdate"
                ),
                arrayOf(
                    techId,
                    orderId,
                    currentStatus,
                    notes, drawLocality, other, dateTime
                )
            )
        }

        val serviceHandler = WebServiceHandler(this@OrderDetailActivity)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)

                this@OrderDetailActivity.runOnUiThread {
                    // Dismissed before parsing, so a failed reply also closes the dialog and the
                    // user has to open a new one to retry.
                    dialog.dismiss()
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.getString("status")

                        if (status == "OK") {

                            MyApplication.singleActionWarningAlert(
                                this@OrderDetailActivity,
                                "Order Status Changed Successfully",
                                "Order Status",
                                "Ok",
                                R.drawable.ic_circle_success,
                                R.color.fancyColorSuccess,
                                object : FancyAlertDialog.FancyAlertDialogListener {
                                    override fun OnClick() {
                                        val intent = Intent(
                                            this@OrderDetailActivity,
                                            NewMainActivity::class.java
                                        )
                                        // These flags clear the existing task and start
                                        // NewMainActivity as its new root, and finish() also
                                        // closes this screen, so Back does not return to the
                                        // changed order.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(intent)
                                        finish()
                                    }
                                })
                        } else {
                            MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Couldn't change order status",
                                "Order Status"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Couldn't change order status", "Order Status")
                    }
                }
            }
        })
        // Anything other than 4, which here can only be the reject value 1, goes to the rejected
        // endpoint.
        if (newStatus == 4)
            serviceHandler.post(AppConstants.URL_CHANGE_STATUS_COLLECTED, formBuilder, true)
        else
            serviceHandler.post(AppConstants.URL_CHANGE_ORDER_STATUS_REJECTED, formBuilder, true)
    }
    /**
     * Posts tech_id and order_id and, on a reply whose status matches "OK" in any letter case,
     * fills the order and currentStatus, builds the bar list, then fills the patient,
     * other-information and progress-note views in that order. A missing key makes getString
     * throw, which stops the rest of the filling and shows the error alert, while views already
     * set keep their values.
     */
    fun getOrderDetails() {
        val techId = SharedPreferenceUtility.getInstance()
            .get(AppConstants.PREF_USER_ID, "")
        val formBuilder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id"),
            arrayOf(techId, orderId)
        )
        val serviceHandler = WebServiceHandler(this@OrderDetailActivity)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // The reply holds the patient's SSN, birth date and insurance, so only its arrival is logged.
                Log.e("OrderDetail", "Order details received for order $orderId")

                this@OrderDetailActivity.runOnUiThread {

                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.getString("status")

                        // Unlike the other replies here, this status check ignores letter case, so
                        // "ok" is also accepted.
                        if (status.equals("OK", ignoreCase = true)) {
                            val objOrderDetails = jsonObject.getJSONObject("Order_Details")

                            order.orderId = objOrderDetails.getString("Order_id")
                            order.orderCode = objOrderDetails.getString("Order_code")
                            order.serviceDate = objOrderDetails.getString("Service_Date")
                            order.patientName = objOrderDetails.getString("Patient_name")
                            order.patientPhone = objOrderDetails.getString("Patient_Phone")
                            order.clientName = objOrderDetails.getString("Client_name")
                            order.address = objOrderDetails.getString("Address")
                            order.currentStatus = objOrderDetails.getString("current_status")
                            order.distance = objOrderDetails.getString("distance")
                            // Read from the "status" key, not "current_status", which goes into
                            // order.currentStatus instead.
                            currentStatus = objOrderDetails.getString("status")

                            val labArray = jsonObject.getJSONArray("Lab_test")
                            for (t in 0 until labArray.length()) {
                                val objTest = labArray.getJSONObject(t)
                                // Each lab test reuses Order: its name is stored in clientName,
                                // its link in zplURL and its id in primeInsuranceId, tagged with
                                // this screen's orderId.
                                val order = Order()
                                order.clientName = objTest.getString("labtest_name")
                                order.zplURL = objTest.getString("labtest_zplfilelink")
                                order.orderId = orderId
                                order.primeInsuranceId = objTest.getString("labtest_id")
                                barsList.add(order)
                            }
                            // A new adapter over barsList is set on every successful reply.
                            listBars.adapter = OrderPrintBarsAdapter(
                                this@OrderDetailActivity,
                                R.layout.row_print_bars,
                                barsList
                            )
                            // Must follow the order fields being set above, since setData only
                            // copies them into the views.
                            setData()

                            val patientObj = jsonObject.getJSONObject("Patient_details")
                            txtDOB.text = setNotNullText(
                                "Date of Birth: ",
                                patientObj.getString("Patient_dob")
                            )
                            txtSSN.text = setNotNullText("SSN: ", patientObj.getString("SSN"))
                            txtPrimeInsu.text = setNotNullText(
                                "Primary Insurance: ",
                                patientObj.getString("Primary_Insurance_name")
                            )
                            txtPrimeInsuNumber.text = setNotNullText(
                                "Primary Insurance No.: ",
                                patientObj.getString("Primary_Insurance_id")
                            )
                            txtSecInsu.text = setNotNullText(
                                "Secondary Insurance: ",
                                patientObj.getString("Secondary_Insurance_name")
                            )
                            txtSecInsuNumber.text = setNotNullText(
                                "Secondary Insurance No.: ",
                                patientObj.getString("Secondary_Insurance_id")
                            )
                            txtGender.text =
                                setNotNullText("Gender: ", patientObj.getString("Patient_Gender"))
                            txtFacility.text =
                                setNotNullText("Facility: ", patientObj.getString("Facility_Name"))

                            val orderInfoObj = jsonObject.getJSONObject("Other_Information")

                            txtServices.text =
                                setNotNullText("Services: ", orderInfoObj.getString("Service_name"))
                            txtDxCode.text =
                                setNotNullText("Dx Code: ", orderInfoObj.getString("Dx_Code"))
                            txtTestTube.text =
                                setNotNullText("Test Tube: ", orderInfoObj.getString("Test_Tube"))

                            txtServiceDate1.text =
                                setNotNullText(
                                    "Service Date: ",
                                    orderInfoObj.getString("Service_Date")
                                )
                            txtFasting.text =
                                setNotNullText("Fasting: ", orderInfoObj.getString("Fasting"))
                            txtNotes.text = setNotNullText(
                                "Notes: ",
                                orderInfoObj.optString("Notes", "")
                            )
                            txtLaboratory.text =
                                setNotNullText("Laboratory: ", orderInfoObj.getString("Laboratory"))

                            txtLabTest.text =
                                setNotNullText("Lab_Test: ", orderInfoObj.getString("Lab_Test"))
                            txtLabWarning.text =
                                setNotNullText("Warning: ", orderInfoObj.getString("Warning"))
                            txtUrgency.text = setNotNullText("", orderInfoObj.getString("Urgency"))

                            txtCCInfo.text =
                                setNotNullText(
                                    "Results_CC_Info: ",
                                    orderInfoObj.getString("Results_CC_Information")
                                )


                            // A drawtimepicture of 0 hides the draw time row; any other value
                            // fills it from drawtime.
                            if (orderInfoObj.getInt("drawtimepicture") == 0)
                                layoutDrawTime.visibility = View.GONE
                            else
                                txtTime.text = orderInfoObj.getString("drawtime")


                            val progressObject = jsonObject.getJSONObject("Progress_Notes")

                            setProgressNotes(progressObject)

                        } else {
                            MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Sorry, You don't have any records Now",
                                "Orders"
                            )

                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Sorry, You don't have any records Now", "Orders")
                    }
                }
            }
        })
        serviceHandler.post(AppConstants.URL_GET_ORDER_DETAILS, formBuilder, true)
    }

    /**
     * Gives just the prefix when the value is empty or the literal text "null", and prefix plus
     * value otherwise: ("SSN: ", "null") gives "SSN: ".
     */
    fun setNotNullText(prefix: String, value: String): String {

        return if (TextUtils.isEmpty(value) || value == "null")
            prefix
        else
            prefix + value
    }

    /**
     * Turns each child object of the progress notes into one list row. Keys whose message is
     * missing, empty or "null" are skipped, and a child that fails to parse, for example one with
     * no date, is skipped alone while the loop goes on.
     */
    fun setProgressNotes(rootProgressObject: JSONObject) {
        var notesList = ArrayList<String>()

        val iter = rootProgressObject.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            try {


                val progressObject = rootProgressObject.getJSONObject(key)
                if (progressObject.has("message")) {
                    if (!TextUtils.isEmpty(progressObject.getString("message")) && progressObject.getString(
                            "message"
                        ) != "null"
                    ) {
                        // Only the part of the key before the first underscore is shown as the
                        // title, so "Collected_1" gives "Collected".
                        val title = key.split("_")[0]
                        // Each entry is stored as "title::message::date"
                        notesList.add(
                            "$title::" + progressObject.getString("message") + "::" + progressObject.getString(
                                "date"
                            )
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        val notesAdapter = object : ArrayAdapter<String>(
            this@OrderDetailActivity,
            R.layout.row_progress_notes,
            R.id.txtTitle,
            notesList
        ) {

            // The base view is inflated with the text put in txtTitle, then each of the three
            // parts of the stored entry is placed in its own field.
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getView(position, convertView, parent)

                val title = notesList[position].split("::")[0]
                val msg = notesList[position].split("::")[1]
                val date = notesList[position].split("::")[2]

                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)

                val txtName = view.findViewById<TextView>(R.id.txtName)
                val txtDate = view.findViewById<TextView>(R.id.txtDate)

                txtTitle.text = title
                txtName.setText(msg)
                txtDate.text = date

                return view
            }
        }
        listProgressNotes.adapter = notesAdapter
    }

    /**
     * Copies the filled order into the header views and makes the phone number open the dialer.
     */
    fun setData() {
        txtOrderId.text = "#" + order.orderCode
        txtPatientName.text = order.patientName
        txtServiceDate.text = "DOS: " + order.serviceDate
        txtAddress.text = order.address
        txtClientName.text = order.clientName
        txtPhone.text = order.patientPhone


        txtPhone.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only fills in the number in a dialer, so no call permission is needed;
            // the trimmed shown text is what gets dialed.
            callIntent.data = Uri.parse("tel:" + txtPhone.text.toString().trim())
            try {
                startActivity(callIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@OrderDetailActivity, "Something is not Right", Toast.LENGTH_SHORT)
                    .show()
            }

        }
    }

    /**
     * Opens a date picker seeded with the last picked or current date and, once a date is set,
     * writes it as year-month-day with two-digit month and day.
     */
    private fun show_Datepicker(etDrawDate: EditText) {


        val pickerYear = mYear
        // Converted back to the picker's 0-based month: a stored 3 opens on March.
        val pickerMonth = mMonth - 1
        val pickerDay = mDay


        val datePickerDialog = DatePickerDialog(
            ctx,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                isDateSelected = true
                mMonth = monthOfYear + 1
                mYear = year
                mDay = dayOfMonth

                var yy = mYear.toString()
                var mm = mMonth.toString()
                var dd = mDay.toString()
                // Single digits get a leading zero: 7 becomes "07", so 2024, 3, 5 is written as
                // "2024-03-05".
                if (mMonth.toString().length == 1)
                    mm = "0" + mMonth.toString()

                if (mDay.toString().length == 1)
                    dd = "0" + mDay.toString()
                etDrawDate.setText(yy + "-" + mm + "-" + dd)

            }, pickerYear, pickerMonth, pickerDay
        )
        datePickerDialog.show()
    }

    /**
     * Opens a 24-hour time picker, the final true argument, seeded with the last picked or current
     * time, and writes the result as two-digit hour and minute: 9 and 7 give "09:07".
     */
    private fun show_Timepicker(etDrawTime: EditText) {


        val timePickerDialog = TimePickerDialog(
            ctx,
            TimePickerDialog.OnTimeSetListener { view, pHour, pMinute ->
                isTimeSelected = true
                mHour = pHour
                mMinute = pMinute
                var hh = mHour.toString()
                var mm = mMinute.toString()
                if (mHour.toString().length == 1)
                    hh = "0" + mHour.toString()

                if (mMinute.toString().length == 1)
                    mm = "0" + mMinute.toString()

                etDrawTime.setText(hh + ":" + mm)


            }, mHour, mMinute, true
        )
        timePickerDialog.show()
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    /**
     * Reached when the helper reports the storage permission granted, which then starts the file
     * fetch.
     */
    override fun onPermissionGranted(requestCode: Int) {
        getFile(orderId)
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(
            this@OrderDetailActivity,
            "You need to allow Write Storage Permission",
            "Write Permission"
        )
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(
            this@OrderDetailActivity,
            "You need to allow Write Storage Permission",
            "Write Permission"
        )
    }

    /**
     * The system result is forwarded to the helper, which in turn calls one of the callbacks
     * above.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (permissionHelper != null)
            permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Posts the order id and, on an "OK" reply, hands the returned link to Utils.downloadFile; any
     * other status shows the same alert as a failed parse.
     */
    private fun getFile(orderId: String) {

        val formBuilder = WebServiceHandler.createBuilder(
            arrayOf("order_id"),
            arrayOf(orderId)
        )
        val serviceHandler = WebServiceHandler(this@OrderDetailActivity)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {

                Log.e("ZPLFILE", response)

                this@OrderDetailActivity.runOnUiThread {
                    // A non-JSON response shows the same alert as a refusal.
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.getString("status")
                        if (status == "OK") {
                            val fileURL = jsonObject.getString("link")
                            Utils.downloadFile(fileURL, this@OrderDetailActivity, false)

                        } else {
                            MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Unable to get order file",
                                "ZPL File"
                            )
                        }
                    } catch (e: JSONException) {
                        MyApplication.errorAlert(
                            this@OrderDetailActivity,
                            "Unable to get order file",
                            "ZPL File"
                        )
                    }

                }
            }
        })
        serviceHandler.post(AppConstants.URL_GET_FILE, formBuilder, true)
    }

    /**
     * The helper lives here rather than in an instance field, so it outlives a single activity
     * instance.
     */
    companion object {
        var permissionHelper: PermissionHelper? = null


    }

}
