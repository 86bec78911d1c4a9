/*
 * Shows a searchable list of orders for one client and patient, fetched from a web service.
 * onCreate reads the client id, patient id and status from the launching intent, binds an adapter
 * over filteredOrderList, and then posts the request. The response callback parses each order into
 * orderList and copies it into filteredOrderList. Search rebuilds filteredOrderList from orderList
 * on submit and restores it on close, so orderList keeps the full result while filteredOrderList
 * is what the list shows.
 */
package com.app.phlebio.activity

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.app.phlebio.R
import com.app.phlebio.adapter.NewOrderAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import kotlinx.android.synthetic.main.activity_orders.*

import org.json.JSONException
import org.json.JSONObject

class NewOrdersActivity : AppCompatActivity() {
    lateinit var orderAdapter: NewOrderAdapter
    var status: Int = 0
    var clientId: String = "0"
    var patientId: String = "0"
    /**
     * orderList holds every parsed order, while filteredOrderList is the list instance handed to
     * the adapter. The filtered list must be changed in place with clear and add, because
     * reassigning it would leave the adapter showing the old list.
     */
    var orderList: ArrayList<Order> = ArrayList()
    var filteredOrderList: ArrayList<Order> = ArrayList()
    val REQUEST_WRITE_PERMISSION = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        txtClientName.text = intent.getStringExtra("name")

        permissionHelper =
            PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_PERMISSION)
        // The !! throws NullPointerException at launch if the intent lacks "clientId" or
        // "patientId".
        clientId = intent.getStringExtra("clientId")!!
        patientId = intent.getStringExtra("patientId")!!
        // Falls back to 1 when the intent has no "status"; the value is passed to the adapter.
        status = intent.getIntExtra("status", 1)
        orderAdapter = NewOrderAdapter(this, R.layout.row_order, filteredOrderList, status)
        listOrders.adapter = orderAdapter
        // Tint the search icon and the search text white
        val search = imgSearch.findViewById<ImageView>(R.id.search_button)
        search.setColorFilter(Color.WHITE)
        val searchPlate = imgSearch.findViewById<EditText>(R.id.search_src_text)
        searchPlate.setTextColor(resources.getColor(R.color.colorWhite));
        searchPlate.setHintTextColor(resources.getColor(R.color.colorWhite))
        setTitle()
        // The request runs asynchronously, so the listeners set up next are in place before its
        // response is handled.
        getOrders()
        setListeners()
    }

    private fun setListeners() {
        imgBack.setOnClickListener {
            finish()
        }
        imgSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty submitted query leaves the current filtered list unchanged. For
                // example, the query "Ann" becomes "ann" and matches a patient named "Joanna".
                if (!TextUtils.isEmpty(query)) {
                    filteredOrderList.clear()
                    val lowerCaseQuery = query.toLowerCase()
                    for (i in 0 until orderList.size) {
                        // Matching is a case-insensitive substring test on patient name only.
                        if (orderList[i].patientName.toLowerCase().contains(lowerCaseQuery)) {
                            filteredOrderList.add(orderList[i])
                        }
                    }
                    orderAdapter.notifyDataSetChanged()
                    if (filteredOrderList.size == 0) {
                        listOrders.visibility = View.GONE
                        txtNoOrders.visibility = View.VISIBLE
                    } else {
                        listOrders.visibility = View.VISIBLE
                        txtNoOrders.visibility = View.GONE
                    }
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false

            }

            // Typing does not filter; the list only changes on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        imgSearch.setOnCloseListener(object : SearchView.OnCloseListener {
            // Closing the search brings back the title and the full unfiltered list.
            override fun onClose(): Boolean {
                txtTitle.visibility = View.VISIBLE
                filteredOrderList.clear()
                filteredOrderList.addAll(orderList)
                orderAdapter.notifyDataSetChanged()
                if (filteredOrderList.size == 0) {
                    listOrders.visibility = View.GONE
                    txtNoOrders.visibility = View.VISIBLE
                } else {
                    listOrders.visibility = View.VISIBLE
                    txtNoOrders.visibility = View.GONE
                }
                return false
            }
        })
        imgSearch.setOnSearchClickListener {
            txtTitle.visibility = View.GONE

        }
    }

    private fun getOrders() {

        val user_id = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "");
        // Keys and values are paired by position, so tech_id gets the stored user id, client_id
        // gets clientId and patient_id gets patientId.
        val valueBuilder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "client_id", "patient_id"),
            arrayOf(user_id, clientId, patientId))

        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Orders", response)
                // Parsing runs on the UI thread because it mutates the adapter's list and changes
                // view visibility.
                runOnUiThread {
                    try {
                        val ordersObject = JSONObject(response)
                        // The status is compared ignoring case, so "ok" also passes; any other
                        // value shows the no-records alert.
                        if (ordersObject.getString("status").equals("OK", true)) {
                            val orderArray = ordersObject.getJSONArray("Order_Details")
                            for (i in 0 until orderArray.length()) {
                                val objOrderDetails = orderArray.getJSONObject(i)
                                val orderVo = Order()
                                // order_id is read as an int and stored as a string. Any missing
                                // or mistyped key throws JSONException, which ends the loop and
                                // falls through to the same alert as a non-OK status.
                                orderVo.orderId = objOrderDetails.getInt("order_id").toString()
                                orderVo.orderCode = objOrderDetails.getString("order_code")
                                orderVo.labTest = objOrderDetails.getString("labtestcode")
                                orderVo.patientId = objOrderDetails.getString("patient_id")
                                orderVo.patientName = objOrderDetails.getString("patient_name")
                                orderVo.patientPhone = objOrderDetails.getString("patient_phone")
                                orderVo.serviceDate = objOrderDetails.getString("service_date")
                                orderVo.currentStatus = objOrderDetails.getString("statusname")
                                orderVo.room = objOrderDetails.getString("room")
                                orderVo.warningstatus = objOrderDetails.getInt("warningstatus")
                                // The address is set to an empty string rather than read from the
                                // response.
                                orderVo.address = ""
                                orderVo.drawtimepicture =
                                    objOrderDetails.getInt("drawtimepicture")
                                orderVo.drawTime =
                                    objOrderDetails.getString("drawtime")
                                orderVo.status = objOrderDetails.getInt("status").toString()
                                orderList.add(orderVo)
                            }
                            filteredOrderList.addAll(orderList)
                            orderAdapter.notifyDataSetChanged()
                            // Only the empty case changes visibility here; a non-empty result
                            // keeps whatever visibility the views already have.
                            if (filteredOrderList.size == 0) {
                                listOrders.visibility = View.GONE
                                txtNoOrders.visibility = View.VISIBLE
                            }

                            setTitle()
                        } else {
                            MyApplication.errorAlert(this@NewOrdersActivity,
                                "Sorry, You don't have any records Now", "Orders")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@NewOrdersActivity, "Sorry, You don't have any records Now", "Orders")
                    }

                }
            }
        })
        handler.post(AppConstants.URL_GET_PATIENT_ORDERS, valueBuilder, true)
    }

    private fun setTitle() {
        txtTitle.text = "Orders"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the shared helper; the safe call does nothing while no helper is
        // set.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Held in the companion object, so one helper is shared by every instance, and each
         * onCreate replaces it with a helper bound to the newest activity.
         */
        var permissionHelper: PermissionHelper? = null
    }

}
