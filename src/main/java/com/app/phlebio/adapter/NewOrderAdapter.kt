/*
 * Shows a list of orders and wires each row's icons to actions: order details, the order's
 * subjects screen, dialing the patient, and fetching an order file. getView inflates a row or
 * reuses one, keeps its child views in a ViewHolder stored as the view's tag, and then binds text
 * and visibility from orderList at that position. Tapping print records selectedPos and asks the
 * shared NewOrdersActivity.permissionHelper for permission, with this adapter as the callback.
 * onPermissionGranted then reads selectedPos to call getFile, so selectedPos must be set before
 * the request. getFile and changeStatus post form bodies through WebServiceHandler and handle the
 * JSON reply on the UI thread, casting mContext to Activity.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.phlebio.R
import com.app.phlebio.activity.MainActivity
import com.app.phlebio.activity.NewOrdersActivity
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.activity.OrderSubjectsActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import okhttp3.FormBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The super constructor gets no list, so orderList is the only data source; getCount and every
 * binding read from it rather than from ArrayAdapter's own storage.
 */
class NewOrderAdapter(context: Context, val resId: Int, val orderList: ArrayList<Order>, var status: Int) : ArrayAdapter<Order>(context, resId),PermissionHelper.PermissionCallback {

    var mContext: Context = context
    var statusArrayList = ArrayList<String>()
    var newStatus = 0
    /**
     * Holds only the most recent print tap; the permission callbacks receive just a request code,
     * so this field is how onPermissionGranted knows which order to fetch.
     */
    var selectedPos: Int = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View?
        if (null == convertView) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtOrderId = view?.findViewById(R.id.txtOrderId)
            holder.txtPatientName = view?.findViewById(R.id.txtPatientName)
            holder.txtStatus = view?.findViewById(R.id.txtStatus)
            holder.txtServiceDate = view?.findViewById(R.id.txtServiceDate)
            holder.txtCurrency = view?.findViewById(R.id.txtCurrency)

            holder.imgView = view?.findViewById(R.id.imgView)
            holder.imgWarning = view?.findViewById(R.id.imgWarning)
            holder.imgPhone = view?.findViewById(R.id.imgPhone)
            holder.imgPrint = view?.findViewById(R.id.imgPrint)
            holder.imgMessage = view?.findViewById(R.id.imgMessage)
            holder.imgTime=view?.findViewById(R.id.imgTime)
            holder.txtTime=view?.findViewById(R.id.txtTime)
            holder.txtRoom=view?.findViewById(R.id.txtRoom)

            view?.tag = holder
        }
        else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // Each view is null-checked because findViewById returns null when the layout behind resId
        // lacks that id; for example, an orderCode of A12 is shown as #A12.
        if (holder.txtOrderId != null)
            holder.txtOrderId!!.text = "#" + orderList[position].orderCode
        if (holder.txtStatus != null)
            holder.txtStatus!!.text = orderList[position].currentStatus
        if (holder.txtPatientName != null)
            holder.txtPatientName!!.text = orderList[position].patientName
        if (holder.txtCurrency != null)
            holder.txtCurrency!!.text = orderList[position].labTest
        if (holder.txtServiceDate != null)
            holder.txtServiceDate!!.text = orderList[position].serviceDate
        if(holder.txtRoom != null)
            holder.txtRoom!!.text = "Room " + orderList[position].room


        // Listeners are set again on every bind, so each lambda captures the position the row
        // shows now, not the one it was first created for.
        if (holder.imgView != null) {
            holder.imgView!!.setOnClickListener {

                // The order's status is held as text and parsed with toInt here, so it must be
                // numeric when the icon is tapped.
                mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java)
                    .putExtra("orderId", orderList[position].orderId)
                    .putExtra("status", orderList[position].status.toInt()))
            }
        }

        if (holder.imgMessage != null) {
            holder.imgMessage!!.setOnClickListener {
                mContext.startActivity(Intent(mContext, OrderSubjectsActivity::class.java)
                    .putExtra("orderId", orderList[position].orderId)
                    .putExtra("orderCode",orderList[position].orderCode))
            }
        }
        if (holder.imgPhone != null) {
            holder.imgPhone!!.setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call;
                // the catch covers devices with no app that handles it.
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:" + orderList[position].patientPhone)
                try {
                    mContext.startActivity(callIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mContext, "Something is not Right", Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (holder.imgPrint != null) {
            holder.imgPrint!!.setOnClickListener {
                // This is stored before the request because the callback that follows cannot carry
                // the position.
                selectedPos = position
                // When the activity has not set its helper, the tap does nothing.
                if(NewOrdersActivity.permissionHelper != null)
                    NewOrdersActivity.permissionHelper?.request(this)
            }
        }

        // Both branches set visibility explicitly, so a recycled row never keeps the previous
        // order's state: 0 hides the time icon and text, and any other value shows them filled
        // with drawTime.
        if (orderList[position].drawtimepicture == 0) {
            if (holder.imgTime != null)
                holder.imgTime!!.visibility = View.GONE
            if (holder.txtTime != null)
                holder.txtTime!!.visibility = View.GONE
        }
        else {
            if (holder.imgTime != null)
                holder.imgTime!!.visibility = View.VISIBLE
            if (holder.txtTime != null)
                holder.txtTime!!.visibility = View.VISIBLE
            if (holder.txtTime != null)
                holder.txtTime!!.text = orderList[position].drawTime
        }

        // Only a value of exactly 1 shows the warning icon; any other value hides it, again so a
        // reused row is reset.
        if (orderList[position].warningstatus == 1) {
            if (holder.imgWarning != null)
                holder.imgWarning!!.visibility = View.VISIBLE
        }
        else {
            if (holder.imgWarning != null)
                holder.imgWarning!!.visibility = View.GONE
        }
        return view as View
    }

    /**
     * Sends the technician id from preferences (an empty string when none is stored), the order
     * id, the order's current status and the notes, and closes the dialog once any reply arrives.
     */
    private fun changeStatus(dialog: Dialog, notes: String, position: Int) {
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val formBody = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id", "status", "statusnotes"),
            arrayOf(techId, orderList[position].orderId, orderList[position].status, notes)
        )
        val handler = WebServiceHandler(mContext)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                (mContext as Activity).runOnUiThread {
                    dialog.dismiss()
                    try {
                        val obj = JSONObject(response)
                        val status = obj.getString("status")
                        // Only a status of OK counts as success; a reply lacking a status key
                        // throws JSONException, which is printed, and no alert is shown after the
                        // dialog closes.
                        if (status == "OK") {
                            MyApplication.singleActionWarningAlert(
                                mContext as Activity,
                                "Order Status Changed Successfully", "Order Status",
                                "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                                object : FancyAlertDialog.FancyAlertDialogListener {
                                    override fun OnClick() {

                                        // The address is read before removeAt because afterwards
                                        // this position refers to the next order or lies past the
                                        // end.
                                        val address = orderList[position].address
                                        orderList.removeAt(position)
                                        notifyDataSetChanged()
                                        // The newest entry in statusArrayList picks the next step:
                                        // Order In Route starts navigation to the address, and any
                                        // other value returns to MainActivity.
                                        val lastStatus = statusArrayList[statusArrayList.size - 1]
                                        if (lastStatus == "Order In Route") {
                                            // An address of at least five characters is accepted;
                                            // for example, 12 Main St starts navigation, while N/A
                                            // shows the toast.
                                            if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                                val gmmIntentUri =
                                                    Uri.parse("google.navigation:q=$address")
                                                val mapIntent =
                                                    Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                                // setPackage limits the intent to the Google Maps
                                                // app, which treats a google.navigation URI as a
                                                // request for turn-by-turn directions.
                                                mapIntent.setPackage("com.google.android.apps.maps")
                                                mContext.startActivity(mapIntent)
                                            } else {
                                                Toast.makeText(
                                                    mContext,
                                                    "Could not get destination location",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        } else {
                                            // CLEAR_TASK together with NEW_TASK empties the
                                            // current task so that MainActivity starts as its
                                            // root, and finish closes this screen as well.
                                            val i = Intent(mContext, MainActivity::class.java)
                                            // set the new task and clear flags
                                            i.addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        or Intent.FLAG_ACTIVITY_NEW_TASK
                                                        or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            )
                                            mContext.startActivity(i)
                                            (mContext as Activity).finish()
                                        }
                                    }
                                })
                        } else
                            MyApplication.errorAlert(
                                mContext as Activity,
                                "Couldn't change order status", "Order Status"
                            )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            }
        })
        handler.post(AppConstants.URL_CHANGE_STATUS, formBody, true)
    }

    /**
     * Because the count comes from orderList, a row removed in the success dialog disappears once
     * notifyDataSetChanged runs.
     */
    override fun getCount(): Int {
        return orderList.size
    }

    /**
     * The fields are nullable because a layout may lack some ids; the image-named fields for view,
     * phone, print and message are RelativeLayout containers used as tap targets.
     */
    class ViewHolder {
        internal var txtOrderId: TextView? = null
        internal var txtStatus: TextView? = null
        internal var txtPatientName: TextView? = null
        internal var txtCurrency: TextView? = null
        internal var txtServiceDate: TextView? = null
        internal var txtTime: TextView? = null
        internal var imgView: RelativeLayout? = null
        internal var imgPhone: RelativeLayout? = null
        internal var imgPrint: RelativeLayout? = null
        internal var imgMessage: RelativeLayout? = null
        internal var imgTime: ImageView?=null
        internal var imgWarning:ImageView?=null
        internal var txtRoom: TextView?=null

    }

    /**
     * Left empty, so only the all-granted path in onPermissionGranted starts the download.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<String>?, requestCode: Int) {

    }

    /**
     * Fetches the file for the order whose print icon was tapped last.
     */
    override fun onPermissionGranted(requestCode: Int) {
        getFile(orderList[selectedPos].orderId)
    }

    /**
     * A system-level denial and a user denial show the same alert.
     */
    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Posts only order_id; on OK the link value goes to Utils.downloadFile, and an OK reply
     * without a link key throws JSONException and reaches the same error alert.
     */
    private fun getFile(orderId: String) {
        val formBody = WebServiceHandler.createBuilder(arrayOf("order_id"), arrayOf(orderId))
        val handler = WebServiceHandler(mContext)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ZPLFILE", response)
                (mContext as Activity).runOnUiThread {
                    // A malformed response shows the same alert as a refusal.
                    try {
                        val object1 = JSONObject(response)
                        val status = object1.getString("status")
                        if (status == "OK") {
                            val fileURL = object1.getString("link")
                            Utils.downloadFile(fileURL, mContext as Activity, false)
                        }
                        else{
                            MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                        }
                    } catch (e: JSONException) {
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                    }
                }
            }
        })
        handler.post(AppConstants.URL_GET_FILE, formBody, true)
    }
}
