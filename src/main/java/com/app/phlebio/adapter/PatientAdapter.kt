/*
 * Binds a list of patients to rows showing name, birth date, urgency, room, a coloured status
 * badge, draw time and a warning icon, and lets the user act on each patient. Row buttons open the
 * order-subjects screen, start a file download once storage permission is granted, or open a
 * status dialog to collect or reject. The collect dialog lists the patient's orders as pre-checked
 * boxes, and unchecking one opens a second dialog that rejects just that order. Both dialogs end
 * in changeStatus, which builds the request fields from the adapter-wide status, date and time
 * state and posts to the collect or reject endpoint. Because selectedPos, status and the picker
 * flags are shared fields, each new dialog or print tap overwrites them.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.app.phlebio.R
import com.app.phlebio.activity.OrderSubjectsActivity
import com.app.phlebio.activity.PatientsActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.model.Patient
import com.app.phlebio.service.WebServiceHandler
import org.json.JSONArray
import java.util.Calendar

/**
 * Rows are counted and read from patientList, and reasonsIds and reasons are parallel lists
 * matched by index.
 */
class PatientAdapter(
    context: Context, id: Int,
    list: ArrayList<Patient>, reasonsIds: ArrayList<String>, reasons: ArrayList<String>
) :
    ArrayAdapter<Order>(context, id), PermissionHelper.PermissionCallback {
    var mContext: Context = context
    val resId: Int = id
    val patientList: ArrayList<Patient> = list
    /**
     * Must match reasonList in length and order, because the reason spinner shows reasonList and
     * the picked index is read back from this list.
     */
    var reasonIDList: ArrayList<String> = reasonsIds
    var reasonList: ArrayList<String> = reasons
    var statusArrayList = ArrayList<String>()
    /**
     * Row index of the last print tap. It is kept because the permission result arrives in a later
     * callback that carries only a request code.
     */
    var selectedPos: Int = 0
    /**
     * Numeric status of the patient whose dialog is open. showDialog sets it, and both the update
     * button's validation and changeStatus read it, so opening another dialog replaces it.
     */
    var status: Int = 0
    /**
     * Set to 1 for a reject and 4 for a collect, and it chooses which endpoint changeStatus posts
     * to.
     */
    var newStatus: Int = 0
    /**
     * Last picked date and time. mHour and mMinute also seed the next time picker, so that picker
     * starts at 00:00 until a time has been chosen.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    private var mHour: Int = 0
    private var mMinute: Int = 0
    /**
     * Set by the picker callbacks and reset at the start of showDialog, so a pick made in an
     * earlier dialog does not count. The collect path refuses to submit until both are true.
     */
    var isDateSelected: Boolean = false
    var isTimeSelected: Boolean = false

    /**
     * Sized from patientList, which is why getView indexes that list directly by position.
     */
    override fun getCount(): Int {
        return patientList.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView: View? = view
        var holder: ViewHolder? = null
        // A recycled row already holds its looked-up views in its tag, so findViewById runs only
        // when a new row is inflated.
        if (convertView == null) {
            val inflater =
                LayoutInflater.from(context)
            convertView = inflater.inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtName1 = convertView?.findViewById(R.id.txtName1)
            holder.txtUrgency = convertView?.findViewById(R.id.txtUrgency)
            holder.txtDate = convertView?.findViewById(R.id.txtDate)
            holder.txtRoom = convertView?.findViewById(R.id.txtRoom)
            holder.txtStatus = convertView?.findViewById(R.id.textStatus)
            holder.imgTimeDraw = convertView?.findViewById(R.id.imgTimeDraw)
            holder.txtCurrency = convertView?.findViewById(R.id.txtCurrency)
            holder.txtTotalOrders = convertView?.findViewById(R.id.txtTotalOrders)
            holder.imgWarning = convertView?.findViewById(R.id.imgWarning)
            holder.txtTime = convertView?.findViewById(R.id.txtTime)

            holder.layoutPrint = convertView?.findViewById(R.id.layoutPrint)
            holder.layoutCollect = convertView?.findViewById(R.id.layoutCollect)
            holder.layoutMessage = convertView?.findViewById(R.id.layoutMessage)
            holder.layoutReject = convertView?.findViewById(R.id.layoutReject)
            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.txtName1?.text = patientList[position].patientName
        holder.txtDate?.text = patientList[position].patientDob
        holder.txtUrgency?.text = patientList[position].urgency
        holder.txtRoom?.text = "Room " + patientList[position].room
        holder.txtStatus?.text = patientList[position].statusName
        // The status string picks the badge colour. A value outside 0 to 4 leaves whatever
        // background the recycled row last had.
        val status = patientList[position].status
        if (status == "0") {
            holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_assigned)
        } else if (status == "1") {
            holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
        } else if (status == "2") {
            holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_enroute)
        } else if (status == "3") {
            holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_arrived)
        } else if (status == "4") {
            holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
        }
        holder.txtCurrency?.text = patientList[position].labTestCode
        holder.txtTotalOrders?.text = patientList[position].totalOrders.toString() + " Total Orders"
        // Both branches set visibility and text, so a recycled row never shows the previous
        // patient's draw time.
        if (patientList[position].drawTimePicture == 1) {
            holder.imgTimeDraw?.visibility = View.VISIBLE
            holder.txtTime?.text = patientList[position].drawTime
        } else {
            holder.imgTimeDraw?.visibility = View.GONE
            holder.txtTime?.text = ""
        }
        if (patientList[position].warningStatus == 1) {
            holder.imgWarning?.visibility = View.VISIBLE
        } else {
            holder.imgWarning?.visibility = View.GONE
        }
        // Collect shows only at status 3, status 4 hides both actions, and every other status
        // offers reject alone; for example, status 2 gives reject only.
        if (status == "4") {
            holder.layoutCollect?.visibility = View.GONE
            holder.layoutReject?.visibility = View.GONE
        } else if (status == "3") {
            holder.layoutCollect?.visibility = View.VISIBLE
            holder.layoutReject?.visibility = View.VISIBLE
        } else {
            holder.layoutCollect?.visibility = View.GONE
            holder.layoutReject?.visibility = View.VISIBLE
        }
        // Listeners are reassigned on every bind, so a recycled row acts on its current position
        // rather than the one it was first built for.
        holder.layoutMessage?.setOnClickListener {
            mContext.startActivity(
                Intent(
                    mContext, OrderSubjectsActivity::class.java
                ).putExtra("orderId", patientList[position].orderID.toString())
                    .putExtra("orderCode", patientList[position].orderCode)
            )
        }
        holder.layoutPrint?.setOnClickListener {
            // Stored before the request because onPermissionGranted has no position. If the
            // activity's helper is null, the tap does nothing.
            selectedPos = position
            if (PatientsActivity.permissionHelper != null) {
                PatientsActivity.permissionHelper?.request(this@PatientAdapter)
            }
        }
        holder.layoutCollect?.setOnClickListener {
            showDialog("collect", position)
        }
        holder.layoutReject?.setOnClickListener {
            showDialog("reject", position)
        }
        return convertView as View
    }

    /**
     * Builds one status dialog from layout_status, which holds both the collect and the reject
     * forms; type decides which parts show and which checks the update button runs.
     */
    private fun showDialog(type: String, position: Int) {
        // Parsed into the shared status field that the update button and changeStatus read later.
        status = patientList[position].status.toInt()
        isDateSelected = false
        isTimeSelected = false

        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.layout_status)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Copies the dialog's current window attributes so that only width, height and gravity
        // change. The width is the screen width less 80 pixels, so 1080 becomes 1000.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        val width = deviceWidth - 80
        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById(R.id.txtOrder) as TextView
        txtOrder.text = "Change the order status for #" + patientList[position].orderCode
        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerLocality = dialog.findViewById(R.id.spinnerLocality) as Spinner
        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner
        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw = dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason = dialog.findViewById(R.id.layoutRejectReason) as LinearLayout

        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText

        val txtTitle = dialog.findViewById(R.id.txtTitle) as TextView
        val scrollOrderIds = dialog.findViewById(R.id.scrollOrderIds) as ScrollView
        val layoutIds = dialog.findViewById(R.id.layoutIds) as LinearLayout
        // Only collect fills the order checkboxes. Each dialog inflates a fresh layout, so boxes
        // from an earlier dialog are not carried over.
        if (type == "collect") {
            scrollOrderIds.visibility = View.VISIBLE
            layoutIds.visibility = View.VISIBLE
            setCheckableIds(layoutIds, position)
            txtTitle.text = patientList[position].patientName

        }
        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        // The reason spinner is filled for both types, and its selected index is later used to
        // read reasonIDList.
        val reasonAdapter = ArrayAdapter(
            mContext,
            android.R.layout.simple_spinner_item, reasonList
        )
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = reasonAdapter
        btnCancel.setOnClickListener { dialog.dismiss() }

        // Each picker writes its formatted value into the field and sets the matching flag that
        // the collect validation checks.
        etDrawDate.setOnClickListener { show_Datepicker(etDrawDate) }
        etDrawTime.setOnClickListener { show_Timepicker(etDrawTime) }
        if (type == "reject") {
            layoutRejectReason.visibility = View.VISIBLE
            layoutDraw.visibility = View.GONE
        } else {
            layoutRejectReason.visibility = View.GONE
            layoutDraw.visibility = View.VISIBLE
        }
        // Locality index 5 reveals the free-text field. Its value is sent as other_data, and it
        // must be non-empty when index 5 is chosen.
        spinnerLocality.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?, position: Int, id: Long
            ) {
                if (position == 5) {
                    etOther.visibility = View.VISIBLE
                } else {
                    etOther.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString().trim()
            val other = etOther.text.toString()
            var orderIds = ""
            var drawLocality = ""
            // Draw details are required only for a collect on a status-3 patient, which is the
            // only status where the collect button shows. Rejects go straight to the notes check.
            if (status == 3) {
                if (type != "reject") {
                    orderIds = getCheckedIds(layoutIds)
                    // getCheckedIds returns an empty string when every box has been unchecked.
                    if (TextUtils.isEmpty(orderIds)) {
                        Toast.makeText(
                            activity, "Please select atleast one order id",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                    drawLocality = spinnerLocality.selectedItem.toString()
                    // Index 0 counts as no choice, so the user must pick another locality.
                    if (spinnerLocality.selectedItemPosition == 0) {
                        Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener

                    }
                    if (spinnerLocality.selectedItemPosition == 5 && TextUtils.isEmpty(other)) {
                        Toast.makeText(activity, "Please fill other field", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener

                    }

                    if (!isDateSelected || !isTimeSelected) {
                        Toast.makeText(activity, "Please select date and time", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                }
            }
            // Notes are trimmed first, so notes made only of whitespace are refused for both
            // collect and reject.
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The reason id is looked up by spinner index even for a collect, where the reason
            // field is hidden and the draw request in changeStatus does not include it.
            changeStatus(
                dialog, notes, other, drawLocality, etDrawDate, etDrawTime,
                type, position, activity, reasonIDList[spinnerReason.selectedItemPosition], orderIds
            )
        }
        dialog.show()
    }

    /**
     * Rejects one order from inside an open collect dialog. It reuses layout_status with only the
     * reject parts shown, and passes the order id and the checkbox container on to changeStatus.
     */
    private fun showSingleRejectDialog(
        orderCode: String,
        orderId: Int,
        position: Int,
        layoutIds: LinearLayout
    ) {
        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        val width = deviceWidth - 80
        lp.width = width
        lp.gravity = Gravity.CENTER
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById(R.id.txtOrder) as TextView
        txtOrder.text = "Change the order status for #" + orderCode
        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner
        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw = dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason = dialog.findViewById(R.id.layoutRejectReason) as LinearLayout

        val etDrawDate = dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime = dialog.findViewById(R.id.etDrawTime) as EditText

        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        val reasonAdapter = ArrayAdapter(
            mContext,
            android.R.layout.simple_spinner_item, reasonList
        )
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = reasonAdapter
        btnCancel.setOnClickListener {
            dialog.dismiss()
            // Cancelling a single reject drops every unchecked box, including the one whose
            // uncheck opened this dialog, so an order the user backed out of is removed from the
            // list rather than checked again. Counting down keeps the indices still to visit valid
            // as boxes are removed.
            val childCount = layoutIds.childCount
            for (i in childCount - 1 downTo 0) {
                val view = layoutIds.getChildAt(i)
                val mCheckBox = view as CheckBox
                if (!mCheckBox.isChecked) {
                    layoutIds.removeView(view)
                }
            }
        }

        // The draw fields stay hidden, so the date, time and locality are never filled in this
        // dialog.
        layoutRejectReason.visibility = View.VISIBLE
        layoutDraw.visibility = View.GONE

        // Only notes are validated here, and drawLocality stays empty.
        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString().trim()
            val other = etOther.text.toString()
            var drawLocality = ""
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The single order id becomes ids, so changeStatus adds it as orderids. The shared
            // status field still holds the value from the collect dialog, but the reject type
            // keeps the draw-field branch from running.
            changeStatus(
                dialog,
                notes,
                other,
                drawLocality,
                etDrawDate,
                etDrawTime,
                "reject",
                position,
                activity,
                reasonIDList[spinnerReason.selectedItemPosition],
                orderId.toString(),
                layoutIds
            )
        }
        dialog.show()
    }

    /**
     * Caches one row's views in the row's tag. Every field is nullable because findViewById
     * returns null for an id the inflated layout lacks.
     */
    class ViewHolder {
        internal var txtName1: TextView? = null
        internal var txtDate: TextView? = null
        internal var txtUrgency: TextView? = null
        internal var txtRoom: TextView? = null
        internal var txtStatus: TextView? = null
        internal var imgTimeDraw: ImageView? = null
        internal var txtCurrency: TextView? = null
        internal var txtTotalOrders: TextView? = null
        internal var imgWarning: ImageView? = null
        internal var txtTime: TextView? = null

        internal var layoutPrint: LinearLayout? = null
        internal var layoutCollect: LinearLayout? = null
        internal var layoutMessage: LinearLayout? = null
        internal var layoutReject: LinearLayout? = null
    }

    // Comma-separated order ids of the checked boxes
    private fun getCheckedIds(layoutIds: LinearLayout): String {
        // If boxes tagged 12 and 15 are checked and 20 is not, the loop builds "12,15," and the
        // trailing comma is cut to give "12,15". With no checked boxes the result is an empty
        // string.
        var ids = ""
        for (i in 0 until layoutIds.childCount) {
            val cb = layoutIds.getChildAt(i) as CheckBox
            if (cb.isChecked) {
                ids = ids + cb.tag.toString() + ","
            }
        }
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length - 1)
        }
        return ids
    }

    // One pre-checked box per order; unchecking one opens the reject dialog for it
    private fun setCheckableIds(layoutIds: LinearLayout, position: Int) {
        // ordersArray holds JSON array text. Each object must have ordercode, labtestcode and
        // orderid, or org.json throws while the dialog is being built.
        val array = patientList[position].ordersArray
        val jsonArray = JSONArray(array)
        for (i in 0 until jsonArray.length()) {
            val rowset = jsonArray.getJSONObject(i)
            val chk = CheckBox(mContext)
            chk.text = rowset.getString("ordercode") + " " + rowset.getString("labtestcode")
            // The order id is kept as an Int tag. getCheckedIds reads it back through toString,
            // and the uncheck handler casts it to Int.
            chk.tag = rowset.getInt("orderid")
            chk.isChecked = true
            layoutIds.addView(chk)
            // The listener is attached after the box is checked, so the initial check opens no
            // dialog. Checking a box again does nothing.
            chk.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!isChecked) {
                    val id = buttonView.tag as Int
                    val orderCode = rowset.getString("ordercode")
                    showSingleRejectDialog(orderCode, id, position, layoutIds)
                }
            }
        }
    }

    private fun show_Datepicker(etDrawDate: EditText) {
        // Get Current Date
        val c = Calendar.getInstance()
        // The date picker opens on the device's current date each time, whatever was picked
        // before.
        val currentYear = c.get(Calendar.YEAR)
        val currentMonth = c.get(Calendar.MONTH)
        val currentDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            mContext,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                isDateSelected = true
                // DatePickerDialog counts months from 0, hence the plus one. Month index 2 and day
                // 5 become "03" and "05", padded to two digits for yyyy-MM-dd text.
                mMonth = monthOfYear + 1
                mYear = year
                mDay = dayOfMonth
                val yy = mYear.toString()
                var mm = mMonth.toString()
                var dd = mDay.toString()
                if (mMonth.toString().length == 1) {
                    mm = "0" + mMonth.toString()
                }
                if (mDay.toString().length == 1) {
                    dd = "0" + mDay.toString()
                }
                etDrawDate.setText("$yy-$mm-$dd")
            }, currentYear, currentMonth, currentDay
        )
        datePickerDialog.show()
    }

    private fun show_Timepicker(etDrawTime: EditText) {
        // Opens in 24-hour mode at the last picked time, or at 00:00 before any pick.
        val timePickerDialog = TimePickerDialog(
            mContext,
            TimePickerDialog.OnTimeSetListener { view, pHour, pMinute ->

                isTimeSelected = true
                mHour = pHour
                mMinute = pMinute
                var hh = mHour.toString()
                var mm = mMinute.toString()
                // Hour 9 and minute 7 become "09:07".
                if (mHour.toString().length == 1) {
                    hh = "0" + mHour.toString()
                }
                if (mMinute.toString().length == 1) {
                    mm = "0" + mMinute.toString()
                }
                etDrawTime.setText("$hh:$mm")
            }, mHour, mMinute, true

        )

        timePickerDialog.show()
    }

    /**
     * Chooses the request fields and the endpoint from type and the shared status, then posts.
     */
    private fun changeStatus(
        dialog: Dialog, notes: String, other: String, drawLocality: String,
        etDrawDate: EditText, etDrawTime: EditText, type: String, position: Int, activity: Activity,
        reasonId: String, ids: String, layoutIds: LinearLayout? = null
    ) {
        // Reject maps to 1, and any other type maps to 4.
        newStatus = if (type == "reject") {
            1
        } else {
            4
        }
        // An empty string is sent as tech_id when no user id is stored.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")

        // Keys and values are given as two arrays matched by position, so both must keep the same
        // order and length. The last builder assigned wins: this base set, the base set plus
        // orderids when ids is non-empty, or the draw set below.
        var builder = WebServiceHandler.createBuilder(
            arrayOf(
                "tech_id", "client_id",
                "patient_id", "reason", "statusnotes"
            ),
            arrayOf(
                techId,
                patientList[position].clientID.toString(),
                patientList[position].patientID,
                reasonId,
                notes
            )
        )
        if (!TextUtils.isEmpty(ids)) {
            builder = WebServiceHandler.createBuilder(
                arrayOf(
                    "tech_id", "client_id",
                    "patient_id", "reason", "statusnotes", "orderids"
                ),
                arrayOf(
                    techId,
                    patientList[position].clientID.toString(),
                    patientList[position].patientID,
                    reasonId,
                    notes,
                    ids
                )
            )
        }
        // For a non-reject on a status-3 patient, the draw set sends the current status instead of
        // a reason, along with the locality, the other text, the draw date-time and orderids.
        if (status == 3) {
            if (type != "reject") {
                // Joined with a space into yyyy-MM-dd HH:mm, since showDialog's validation
                // requires both pickers to have been used.
                val dateTime = etDrawDate.text.toString() + " " + etDrawTime.text.toString()
                builder = WebServiceHandler.createBuilder(
                    arrayOf(
                        "tech_id", "client_id",
                        "patient_id", "status", "statusnotes", "draw_locality", "other_data",
                        "drawdate", "orderids"
                    ),
                    arrayOf(
                        techId,
                        patientList[position].clientID.toString(),
                        patientList[position].patientID,
                        patientList[position].status,
                        notes,
                        drawLocality,
                        other,
                        dateTime,
                        ids
                    )
                )
            }
        }
        // The listener receives the dialog, position, notes, checkbox container, ids and type so
        // it can handle the reply.
        val webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(ChangeStatusServiceListener(activity, this, position, dialog, notes, layoutIds, ids, type))
        // A newStatus of 4 goes to the collect endpoint, and anything else goes to the reject
        // endpoint.
        if (newStatus == 4)
            webServiceHandler.post(AppConstants.URL_COLLECT_PATIENT_ORDERS, builder, true)
        else
            webServiceHandler.post(AppConstants.URL_REJECT_PATIENT_ORDERS, builder, true)
    }

    /**
     * Nothing happens for partial grants; the download starts only from onPermissionGranted.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {
        // Uses the row saved by the last print tap.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        getFile(techId, patientList[selectedPos].clientID.toString(), patientList[selectedPos].patientID)

    }

    /**
     * Both denial callbacks show the same alert and skip the download.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(
            mContext as Activity, "You need to allow Write Storage Permission",
            "Write Permission"
        )
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(
            mContext as Activity, "You need to allow Write Storage Permission",
            "Write Permission"
        )
    }


    /**
     * Posts the tech, client and patient ids to the patient file endpoint. The reply goes to
     * GetFileServiceListener along with this adapter.
     */
    private fun getFile(techId: String?, clientId: String, patientId: String) {
        val builder = WebServiceHandler.createBuilder(
            arrayOf(
                "tech_id", "client_id",
                "patient_id"
            ),
            arrayOf(
                techId,
                clientId, patientId
            )
        )
        val webServiceHandler = WebServiceHandler(mContext)
        webServiceHandler.setServiceListener(GetFileServiceListener(mContext, this))
        webServiceHandler.post(
            AppConstants.URL_GET_PATIENT_ZPL_FILE, builder, true
        )
    }
}
