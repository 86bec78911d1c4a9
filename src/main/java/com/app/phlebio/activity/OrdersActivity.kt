/*
 * Shows a technician's orders of one status, fetched from the server, and lets the user search
 * them by patient name. onCreate reads the status from the intent, builds the adapter over
 * filteredOrderList, styles the search view, starts the request and then sets the listeners. The
 * server reply fills orderList and copies it into filteredOrderList. Submitting a search rebuilds
 * filteredOrderList from orderList, and closing the search restores every order. The list is
 * always refilled in place and followed by notifyDataSetChanged; the field is never reassigned.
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
import com.app.phlebio.adapter.OrderAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import kotlinx.android.synthetic.main.activity_orders.*
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class OrdersActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the request starts or any listener is set, so every later use finds
     * it ready.
     */
    lateinit var orderAdapter: OrderAdapter

    /**
     * Every order parsed from the reply; searching never changes it, so it is the source for
     * filtering and for the title count.
     */
    var orderList: ArrayList<Order> = ArrayList()
    /**
     * The rows the list view shows, a subset or a full copy of orderList.
     */
    var filteredOrderList: ArrayList<Order> = ArrayList()

    /**
     * Sent to the server as the "status" form field and matched against AppConstants values in
     * setTitle; onCreate replaces it with the intent value.
     */
    var orderType = "0"

    /**
     * Request code handed to PermissionHelper for the write-storage permission.
     */
    val REQUEST_WRITE_PERMISSION = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        // Kept in the companion object, so each new instance overwrites the one shared helper that
        // onRequestPermissionsResult forwards to.
        permissionHelper = PermissionHelper(
            this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_WRITE_PERMISSION
        )

        // The !! throws if the launching intent has no "orderType" extra; it must be read before
        // the adapter and the request use it.
        orderType = intent.getStringExtra("orderType")!!

        orderAdapter = OrderAdapter(this, R.layout.row_order, filteredOrderList, orderType)

        listOrders.adapter = orderAdapter

        // Tint the search view's icon and text white to match the toolbar
        imgSearch.findViewById<ImageView>(R.id.search_button).setColorFilter(Color.WHITE)

        // The search view's inner text field, tinted so typed text and hint stay white.
        val searchEditText = imgSearch.findViewById<EditText>(R.id.search_src_text)
        searchEditText.setTextColor(resources.getColor(R.color.colorWhite))
        searchEditText.setHintTextColor(resources.getColor(R.color.colorWhite))
        // Shows a count of 0 at first, since orderList stays empty until the reply arrives.
        setTitle()

        // Asynchronous; the orders appear later in onResponse.
        getOrders()

        setListeners()
    }

    private fun setListeners() {
        imgBack.setOnClickListener { finish() }
        // Filtering happens only on submit, because onQueryTextChange does nothing and returns
        // false.
        imgSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty query leaves the current list as it is.
                if (!TextUtils.isEmpty(query)) {
                    filteredOrderList.clear()

                    val lowerCaseQuery = query.lowercase(Locale.getDefault())

                    var i = 0
                    val size = orderList.size
                    while (i < size) {
                        // The match ignores case and looks anywhere in the name, e.g. "ann"
                        // matches "Joanne".
                        if (orderList[i].patientName.lowercase(Locale.getDefault()).contains(lowerCaseQuery)) {
                            filteredOrderList.add(orderList[i])
                        }
                        i++
                    }
                    // The empty-text view replaces the list when nothing matches, e.g. searching
                    // "zz" with no such name.
                    orderAdapter.notifyDataSetChanged()

                    if (filteredOrderList.size == 0) {
                        listOrders.visibility = View.GONE
                        txtNoOrders.visibility = View.VISIBLE
                    } else {
                        listOrders.visibility = View.VISIBLE
                        txtNoOrders.visibility = View.GONE
                    }
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean { return false }

        })

        // Closing the search copies all of orderList back and shows the title again; returning
        // false keeps the SearchView's default clear-and-collapse behaviour.
        imgSearch.setOnCloseListener {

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

            false
        }

        // The title is hidden while the search field is open, since both share the toolbar.
        imgSearch.setOnSearchClickListener { txtTitle.visibility = View.GONE }
    }

    private fun getOrders() {
        // The saved user id, or "" when none is stored.
        val techId = SharedPreferenceUtility.getInstance().get(
            AppConstants.PREF_USER_ID,
            ""
        )

        // Form fields tech_id and status come from the saved user id and orderType.
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "status"),
            arrayOf(techId, orderType)
        )

        val webServiceHandler = WebServiceHandler(this)

        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Orders", response)
                // Parsing and all list and view changes run inside runOnUiThread, so views are
                // only touched on the main thread.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)

                        // Case is ignored, so "ok" also passes; any other status shows the
                        // no-records alert.
                        if (jsonObject.getString("status").equals("OK", true)) {

                            val jsonArray = jsonObject.getJSONArray("Order_Details")

                            var objOrderDetails: JSONObject
                            var order: Order
                            var i = 0
                            val length = jsonArray.length()

                            while (i < length) {

                                objOrderDetails = jsonArray.getJSONObject(i)

                                order = Order()
                                order.orderId = objOrderDetails.getString("Order_id")
                                order.orderCode = objOrderDetails.getString("Order_code")
                                order.serviceDate = objOrderDetails.getString("Service_Date")
                                order.patientName = objOrderDetails.getString("Patient_name")
                                order.patientPhone = objOrderDetails.getString("Patient_phone")
                                order.clientName = objOrderDetails.getString("Client_name")
                                order.address = objOrderDetails.getString("Address")
                                // Only current_status is optional, defaulting to "N/A"; the get
                                // calls throw JSONException on a missing key, which ends parsing
                                // and shows the alert.
                                order.currentStatus =
                                    objOrderDetails.optString("current_status", "N/A")
                                order.distance = objOrderDetails.getString("distance")
                                // Read as a number and stored as text.
                                order.status = objOrderDetails.getInt("status").toString()

                                orderList.add(order)
                                i++
                            }
                            // The filtered list starts as a full copy of every parsed order.
                            filteredOrderList.addAll(orderList)
                            orderAdapter.notifyDataSetChanged()

                            // Only the empty case changes visibility here.
                            if (filteredOrderList.size == 0) {
                                listOrders.visibility = View.GONE
                                txtNoOrders.visibility = View.VISIBLE
                            }

                            // Refreshes the count in the title now that orderList is filled.
                            setTitle()
                        } else {
                            MyApplication.errorAlert(
                                this@OrdersActivity,
                                "Sorry, You don't have any records Now",
                                "Orders"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrdersActivity, "Sorry, You don't have any records Now", "Orders")
                    }
                }
            }
        })

        webServiceHandler.post(AppConstants.URL_GET_ORDERS, builder, true)
    }

    /**
     * Picks the label for orderType and appends the orderList count, e.g. 3 accepted orders give
     * "Accepted(3)". An unknown orderType leaves the title unchanged.
     */
    internal fun setTitle() {
        when {
            orderType == AppConstants.NEW_ORDERS -> txtTitle.text =
                "New Orders" + "(" + orderList.size + ")"

            orderType == AppConstants.ACCEPTED_ORDERS -> txtTitle.text =
                "Accepted" + "(" + orderList.size + ")"

            orderType == AppConstants.PROGRESS_ORDERS -> txtTitle.text =
                "In Progress" + "(" + orderList.size + ")"

            orderType == AppConstants.IN_ROUTE_ORDERS -> txtTitle.text =
                "In Route" + "(" + orderList.size + ")"

            orderType == AppConstants.ARRIVED_ORDERS -> txtTitle.text =
                "Arrived" + "(" + orderList.size + ")"

            orderType == AppConstants.PERFORMED_ORDERS -> txtTitle.text =
                "Performed" + "(" + orderList.size + ")"

            orderType == AppConstants.DELIVERED_ORDERS -> txtTitle.text =
                "Delivered" + "(" + orderList.size + ")"

            orderType == AppConstants.COMPLETED_ORDERS -> txtTitle.text =
                "Completed" + "(" + orderList.size + ")"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The companion field is nullable, so the result is forwarded only once a helper exists.
        if (permissionHelper != null) {
            permissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {

        /**
         * A single helper shared by all instances of this activity, replaced by each onCreate.
         */
        var permissionHelper: PermissionHelper? = null

    }
}
