/*
 * Binds each Order in orderList to a row and wires its buttons: view details, dial the patient,
 * navigate to the address, change status and print a label. A status change goes through
 * showDialog, setStatus and changeStatus, then ChangeStatusListener and ChangeStatusRunnable,
 * which remove the row on success. Printing first stores the row in selectedPos and asks
 * OrdersActivity's permission helper; on a grant, getFile requests the order file, and
 * GetFileListener and GetFileRunnable download it. mContext must be an Activity, since dialogs,
 * alerts and UI thread posts cast it.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.phlebio.R
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.activity.OrdersActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler

/**
 * orderType decides which single next status the dialog offers and is also passed to
 * OrderDetailActivity; resId is the row layout inflated for every row.
 */
class OrderAdapter(var mContext: Context, val resId: Int, val orderList: ArrayList<Order>, val orderType: String) : ArrayAdapter<Order>(mContext, resId), PermissionHelper.PermissionCallback {

    /**
     * Rebuilt by setStatus each time the dialog opens; ChangeStatusRunnable reads its last entry
     * after a successful change.
     */
    var statusArrayList: ArrayList<String> = ArrayList()
    /**
     * Numeric code of the offered status, sent as the "status" field; it stays 0 when orderType
     * matches no case.
     */
    var newStatus: Int = 0
    /**
     * Row whose print button was last tapped, read later by onPermissionGranted once the
     * permission result arrives.
     */
    var selectedPos: Int = 0

    /**
     * Rows are recycled: a new row inflates resId and caches its views in a ViewHolder tag, while
     * a reused row reads that tag back.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        var holder: ViewHolder
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtAddress = view!!.findViewById(R.id.txtAddress)
            holder.txtOrderId = view.findViewById(R.id.txtOrderId)
            holder.txtClientName = view.findViewById(R.id.txtClientName)
            holder.txtPatientName = view.findViewById(R.id.txtPatientName)
            holder.txtServiceDate = view.findViewById(R.id.txtServiceDate)
            holder.txtDistance = view.findViewById(R.id.txtDistance)
            holder.txtStatus = view.findViewById(R.id.txtStatus)
            holder.imgView = view.findViewById(R.id.imgView)
            holder.imgPhone = view.findViewById(R.id.imgPhone)
            holder.imgMap = view.findViewById(R.id.imgMap)
            holder.imgStatus = view.findViewById(R.id.imgStatus)
            holder.imgPrint = view.findViewById(R.id.imgPrint)
            view.tag = holder
        } else {
            holder = view!!.tag as ViewHolder
        }

        // Any of these views may be missing from the row layout, in which case findViewById gives
        // null and that binding is skipped.
        if (holder.txtOrderId != null)
            holder.txtOrderId!!.text = "#" + orderList[position].orderCode

        if(holder.txtStatus != null)
            holder.txtStatus!!.text = orderList[position].currentStatus

        if (holder.txtPatientName != null)
            holder.txtPatientName!!.text = orderList[position].patientName

        if (holder.txtServiceDate != null)
            holder.txtServiceDate!!.text = orderList[position].serviceDate

        if (holder.txtAddress != null)
            holder.txtAddress!!.text = orderList[position].address

        if (holder.txtClientName != null)
            holder.txtClientName!!.text = orderList[position].clientName

        if (holder.txtDistance != null)
            holder.txtDistance!!.text = orderList[position].distance

        // Listeners are set again on every bind, so a recycled row's buttons act on its current
        // position rather than the one it showed before.
        if(holder.imgView != null)
            holder.imgView!!.setOnClickListener {
                mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java).putExtra("orderId", orderList[position].orderId).putExtra("orderType", orderType))
            }

        if (holder.imgPhone != null)
            holder.imgPhone!!.setOnClickListener {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call;
                // if no dialer app exists, the toast is shown instead.
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:" + orderList[position].patientPhone)
                try {
                    mContext.startActivity(callIntent)
                } catch (exception: ActivityNotFoundException) {
                    Toast.makeText(mContext, "Something is not Right", Toast.LENGTH_SHORT).show()
                }

            }

        if (holder.imgMap != null)
            holder.imgMap!!.setOnClickListener {
                val address = orderList[position].address
                // Same five-character minimum as in ChangeStatusRunnable; the address goes into
                // the navigation query as is.
                if (!TextUtils.isEmpty(address) && address.length >= 5) {
                    val navigationIntentUri = Uri.parse("google.navigation:q=$address")
                    val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    mContext.startActivity(mapIntent)
                } else {
                    Toast.makeText(mContext, "Could not get destination location", Toast.LENGTH_SHORT).show()
                }
            }

        if (holder.imgStatus != null)
            holder.imgStatus!!.setOnClickListener { showDialog(position) }

        if (holder.imgPrint != null)
            holder.imgPrint!!.setOnClickListener {
                // The position is saved before the request because the permission callbacks
                // receive only a request code, not the row.
                selectedPos = position
                // With no helper set on OrdersActivity, the tap does nothing.
                if (OrdersActivity.permissionHelper != null) {
                    OrdersActivity.permissionHelper?.request(this@OrderAdapter)
                }
            }

        return view
    }

    //----------Status Change-------Starts------------------------

    private fun showDialog(position: Int) {
        // Called first so the spinner entries and newStatus match this adapter's orderType before
        // the dialog is built.
        setStatus()
        val display = (mContext as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x

        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)

        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        // The width is the screen width minus 80 pixels, e.g. 1080 gives 1000, centered, with a
        // height that fits its content.
        lp.width = deviceWidth - 80 // this will set width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById<TextView>(R.id.txtOrder)
        txtOrder.text = "Change the order status for #" + orderList[position].orderCode
        val etNotes = dialog.findViewById<EditText>(R.id.etNotes)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        val spinnerStatus = dialog.findViewById<Spinner>(R.id.spinnerStatus)

        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, statusArrayList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter

        btnCancel.setOnClickListener(DismissClickListener(dialog))

        // Notes are required: blank notes after trimming only show a toast and keep the dialog
        // open; otherwise the dialog goes to changeStatus so the reply handler can close it.
        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString().trim()
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(mContext, "Write any notes first", Toast.LENGTH_SHORT).show()
            } else {
                changeStatus(dialog, notes, position)
            }
        }
        dialog.show()
    }

    /**
     * Resets the list to the placeholder plus the one status after orderType, e.g. PROGRESS_ORDERS
     * gives newStatus 3 and ["Select Status", "Order In Route"], the entry ChangeStatusRunnable
     * checks before starting navigation.
     */
    private fun setStatus() {
        statusArrayList.clear()
        newStatus = 0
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

    private fun changeStatus(dialog: Dialog, notes: String, position: Int) {
        // The technician id comes from shared preferences, falling back to an empty string when
        // none is stored.
        val techId = SharedPreferenceUtility.getInstance().get<String>(AppConstants.PREF_USER_ID, "")
        // Sends the status offered in the dialog, the one after the order's current status.
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "order_id", "status", "statusnotes"), arrayOf(techId, orderList[position].orderId, newStatus.toString(), notes))
        val webServiceHandler = WebServiceHandler(mContext)
        // The listener carries the dialog and position so the reply can close the dialog and
        // remove the right row.
        webServiceHandler.setServiceListener(ChangeStatusListener(this, dialog, position))
        webServiceHandler.post(AppConstants.URL_CHANGE_STATUS, builder, true)
    }

    //--------------------PRINT LABEL---------------------------

    override fun getCount(): Int {
        // The ArrayAdapter base is built without items, so the row count comes from orderList;
        // notifyDataSetChanged after a removal relies on this.
        return orderList.size
    }

    override fun onPermissionGranted(requestCode: Int) {
        // Fetches the file for the row saved in selectedPos by the print button.
        getFile(orderList[selectedPos].orderId)
    }

    /**
     * Partial grants do nothing; the file is requested only from onPermissionGranted.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    /**
     * Both denial paths show the same error alert.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    private fun getFile(orderId: String) {
        // Only the order id is sent; GetFileRunnable handles the reply through GetFileListener.
        val builder = WebServiceHandler.createBuilder(arrayOf("order_id"), arrayOf(orderId))
        val webServiceHandler = WebServiceHandler(mContext)
        webServiceHandler.setServiceListener(GetFileListener(this))
        webServiceHandler.post(AppConstants.URL_GET_FILE, builder, true)
    }

    /**
     * Cached row views stored in each row's tag; all are nullable since the layout may lack any of
     * them.
     */
    class ViewHolder {
        internal var imgStatus: RelativeLayout? = null
        internal var txtOrderId: TextView? = null
        internal var txtPatientName: TextView? = null
        internal var txtServiceDate: TextView? = null
        internal var txtAddress: TextView? = null
        internal var txtClientName: TextView? = null
        internal var txtDistance: TextView? = null
        internal var txtStatus: TextView? = null
        internal var imgView: RelativeLayout? = null
        internal var imgPhone: RelativeLayout? = null
        internal var imgMap: RelativeLayout? = null
        internal var imgPrint: RelativeLayout? = null
    }

}
