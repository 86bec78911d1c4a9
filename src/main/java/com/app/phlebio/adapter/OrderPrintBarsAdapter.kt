/*
 * Shows each order as a numbered row with the client name and a print icon. Tapping the icon
 * stores the row in selectedPos and calls request on the static permissionHelper of
 * OrderDetailActivity, with this adapter as the callback. On grant, getFile posts that order's ids
 * to the single-lab ZPL URL, and OrderPrintBarsAdapterGetFileListener takes the reply. Both denial
 * paths show an alert, which needs mContext to be an Activity.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.app.phlebio.R
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler

/**
 * Rows come from orderList, not from the superclass's own item list, so getCount is overridden to
 * match it.
 */
class OrderPrintBarsAdapter(context: Context, val resId: Int, val orderList: ArrayList<Order>) : ArrayAdapter<Order>(context, resId), PermissionHelper.PermissionCallback {

    var mContext = context
    /**
     * Carries the tapped row from the click listener to onPermissionGranted, whose callback has no
     * position; it is 0 until the first tap.
     */
    var selectedPos = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentView: View? = null
        val viewHolder: ViewHolder
        // A new row is inflated and its holder built only when there is no recycled view; a
        // recycled view brings its holder in its tag.
        if (convertView == null) {
            val vi: LayoutInflater = LayoutInflater.from(context)
            currentView = vi.inflate(resId, parent, false)
            viewHolder = ViewHolder()
            viewHolder.txtCount = currentView?.findViewById(R.id.txtCount) as TextView?
            viewHolder.txtName = currentView?.findViewById(R.id.txtName) as TextView?
            viewHolder.imgPrint = currentView?.findViewById(R.id.imgPrint) as ImageView?
            currentView?.tag = viewHolder
        } else {
            currentView = convertView
            viewHolder = currentView.tag as ViewHolder
        }

        // Numbering starts at 1, so position 0 shows "1".
        viewHolder.txtCount?.text = (position + 1).toString()
        var name = orderList[position].clientName
        // Only one trailing comma is dropped: "ABC," becomes "ABC", but "ABC,," becomes "ABC,".
        if (name.endsWith(",")) {
            name = name.substring(0, name.length - 1)
        }
        viewHolder.txtName?.text = name
        // The listener is set again on every bind so that a recycled row captures its current
        // position.
        viewHolder.imgPrint?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                selectedPos = position
                // With no helper set, the tap does nothing.
                if (OrderDetailActivity.permissionHelper != null) {
                    OrderDetailActivity.permissionHelper?.request(this@OrderPrintBarsAdapter)
                }

            }
        })
        return currentView as View
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {
        // The order's primeInsuranceId is sent as the "labid" value.
        getFile(orderList[selectedPos].orderId, orderList[selectedPos].primeInsuranceId)
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun getCount(): Int {
        return orderList.size
    }

    class ViewHolder {
        internal var txtCount: TextView? = null
        internal var txtName: TextView? = null
        internal var imgPrint: ImageView? = null
    }

    private fun getFile(orderId: String, labId: String) {
        // Keys and values are paired by index, so "order_id" gets orderId and "labid" gets labId.
        val webServiceBuilder = WebServiceHandler.createBuilder(arrayOf("order_id", "labid"),
                arrayOf(orderId, labId))

        val service = WebServiceHandler(mContext)
        // The listener keeps this adapter so that it can later reach mContext.
        service.setServiceListener(OrderPrintBarsAdapterGetFileListener(this))
        service.post(AppConstants.URL_GET_SINGLE_LAB_ZPL_FILE, webServiceBuilder, true)
    }

}
