/*
 * Shows the subject threads of one order and lets the signed-in technician start a new thread. The
 * thread can go to an admin, can carry an optional service-hub supply alert, and can attach a file
 * or photo. onCreate reads the order id and code from the intent and calls fetchAdminList, which
 * on success calls getOrderMessages; that fills subjectsList and binds the list, and tapping a row
 * opens MessageActivity with that thread. The add-message dialog keeps the chosen attachment path
 * in imgPath, which the file and image picker callbacks also write, and addMessage posts
 * everything as one multipart request. Spinner entries are "id::name" strings with a placeholder
 * at position 0.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.phlebio.R
import com.app.phlebio.adapter.SubjectsAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Message
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import java.io.File
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_admin_subjects.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class OrderSubjectsActivity : AppCompatActivity(), PermissionHelper.PermissionCallback,
    FileSelectionActivity.FilePicker, ImagePicker.Picker {
    /**
     * Views of the most recently opened dialog, stored as fields so the picker callbacks can
     * update them; onFilesSelected and onImagePicked rely on showDialog having run first.
     */
    lateinit var imgDelete: ImageView
    lateinit var imgFile: ImageView
    lateinit var layoutSelected: RelativeLayout
    lateinit var txtFileName: TextView
    /**
     * One request code covers both the storage and camera permissions requested together.
     */
    val REQUEST_WRITE_STORAGE: Int = 1001
    /**
     * Records which icon started the permission request: true opens the file chooser and false
     * opens the image picker once permission is granted.
     */
    var openFile: Boolean = false
    /**
     * Absolute path of the chosen attachment; an empty string means none, and addMessage only adds
     * a file part when it is non-empty.
     */
    var imgPath = ""
    /**
     * One entry per thread: the first message of that thread, carrying the whole thread in its
     * messageList.
     */
    var subjectsList = ArrayList<Message>()
    /**
     * Holds "id::name" entries, with "0::Select Admin" at index 0 once loaded.
     */
    var adminList = ArrayList<String>()
    var orderId = ""
    var orderCode = ""
    /**
     * Filled by the first successful service-hub request and reused by later dialogs without
     * another request.
     */
    var serviceHubList = ArrayList<String>()

    companion object {
        // Lives in the companion object, so it is shared by all instances of this activity and
        // replaced on each onCreate.
        var permissionHelper: PermissionHelper? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_subjects)
        // Both extras are required; a missing one throws NullPointerException at the !! operator.
        orderId = intent.getStringExtra("orderId")!!
        orderCode = intent.getStringExtra("orderCode")!!
        toolbar.visibility = View.VISIBLE
        txtTitle.text = orderCode
        // Callbacks from this helper arrive through the PermissionHelper.PermissionCallback
        // methods of this activity.
        permissionHelper = PermissionHelper(
            this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ), REQUEST_WRITE_STORAGE
        )

        // Messages load only from inside the admin-list response, so a failed or unparsable admin
        // request leaves the thread list empty.
        fetchAdminList()

        layoutAddMessage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showDialog()
            }

        })
        listMessage.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes subjectsList directly. This holds because the adapter is built on
                // that same list.
                startActivity(
                    Intent(
                        this@OrderSubjectsActivity,
                        MessageActivity::class.java
                    )
                        .putExtra("list", subjectsList[position].messageList as Serializable)
                        .putExtra("orderId", orderId)
                )
            }

        })
        imgBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    private fun fetchAdminList() {
        // Sends user=1, the same body getServiceHubList uses, to the admin list URL. Entries are
        // appended without clearing, and the placeholder is then inserted at index 0. For example,
        // admin_id 5 with admin_name A becomes "5::A", and the list reads ["0::Select Admin",
        // "5::A"].
        var requestBuilder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))
        var serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AdminList", response)
                // The response is parsed inside runOnUiThread because it touches the views and
                // dialogs, whatever thread WebServiceHandler calls back on.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            var obj = JSONObject(response)
                            if (obj.getString("status") == "OK") {
                                var listArray = obj.getJSONArray("adminlist")
                                for (i in 0 until listArray.length()) {
                                    adminList.add(
                                        listArray.getJSONObject(i).getInt("admin_id")
                                            .toString() + "::" + listArray.getJSONObject(i)
                                            .getString("admin_name")
                                    )
                                }
                                // Inserted after the loop so it is at index 0 whatever the count;
                                // the selection check in showDialog relies on that.
                                adminList.add(
                                    0,
                                    "0::Select Admin"
                                )
                                getOrderMessages()
                            } else {
                                MyApplication.alertDialog(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get receiver list", "Message"
                                )
                            }
                        } catch (e: JSONException) {
                            // A malformed response is only printed: no alert is shown and
                            // getOrderMessages is never called.
                            e.printStackTrace()
                        }
                    }
                })
            }

        })
        serviceHandler.post(AppConstants.URL_GET_ADMIN_LIST, requestBuilder, true)
    }

    fun getOrderMessages() {
        // The technician id comes from shared preferences and defaults to an empty string when
        // none is stored.
        var techId = SharedPreferenceUtility.getInstance()
            .get(AppConstants.PREF_USER_ID, "")

        var requestBuilder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id"), arrayOf(
                techId,
                orderId
            )
        )
        var serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AdminMsgs", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            var obj = JSONObject(response)
                            if (obj.getString("status") == "OK") {
                                // message_details is an array of arrays, with each inner array
                                // holding one thread's messages in order.
                                var listArray = obj.getJSONArray("message_details")
                                for (i in 0 until listArray.length()) {
                                    var msgArray = listArray.getJSONArray(i)
                                    var msgList = ArrayList<Message>()
                                    for (j in 0 until msgArray.length()) {
                                        var msgObj = msgArray.getJSONObject(j)
                                        var message = Message()
                                        message.id = msgObj.getInt("id")
                                        message.messageId = msgObj.getInt("conversation_id")
                                        message.senderId = msgObj.getInt("sender_id")
                                        message.receiveId = msgObj.getInt("receiver_id")
                                        message.subject = msgObj.getString("conversation_subject")
                                        message.message = msgObj.getString("conversation_message")
                                        message.senderName = msgObj.getString("sender_name")
                                        message.receiverName = msgObj.getString("receiver_name")
                                        message.dateTime = msgObj.getString("datetime")
                                        message.fileLink = msgObj.getString("filelink")
                                        // Only the first message of a thread becomes its row. For
                                        // example, [[m1, m2], [m3]] gives subjectsList [m1, m3],
                                        // with m1.messageList [m1, m2] and m3.messageList [m3].
                                        if (j == 0) subjectsList.add(message)
                                        msgList.add(message)
                                    }
                                    // The thread list is attached after the inner loop, so the row
                                    // object carries every message that MessageActivity will show.
                                    subjectsList[i].messageList = msgList
                                }
                                listMessage.adapter = SubjectsAdapter(
                                    this@OrderSubjectsActivity,
                                    R.layout.row_subject,
                                    subjectsList
                                )
                                // emptyView is shown while the adapter has no rows, for example
                                // when message_details is an empty array.
                                listMessage.setEmptyView(emptyView)
                            } else {
                                MyApplication.errorAlert(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get messages", "Messages"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }

        })
        serviceHandler.post(AppConstants.URL_FETCH_ORDER_MESSAGE, requestBuilder, true)
    }

    private fun showDialog() {
        // A new dialog starts with no attachment; one picked in a dialog that was cancelled is dropped.
        imgPath = ""
        // A fresh dialog and fresh views are built on every tap, so no state carries over between
        // dialogs except the activity fields.
        var dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)
        // Copies the current window attributes, then widens the dialog to the full screen width
        // and centres it.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        var spinnerAdmin = dialog.findViewById<Spinner>(R.id.spinnerAdmin)
        var spinnerAlert = dialog.findViewById<Spinner>(R.id.spinnerAlert)
        var checkAlert = dialog.findViewById<CheckBox>(R.id.checkAlert)
        var etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        var etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        // These four are kept in activity fields because the picker results arrive after another
        // activity returns, when only the fields still reach this dialog.
        layoutSelected = dialog.findViewById<RelativeLayout>(R.id.layoutSelected)
        imgDelete = dialog.findViewById<ImageView>(R.id.imgDelete)
        txtFileName = dialog.findViewById<TextView>(R.id.txtFileName)
        imgFile = dialog.findViewById<ImageView>(R.id.imgFile)
        var imgCamera = dialog.findViewById<ImageView>(R.id.imgCamera)
        var btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        var btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        // If the admin list has not loaded yet, this spinner stays empty; the dialog does not
        // rebind it later.
        setSpinnerAdapter(spinnerAdmin, adminList)
        checkAlert.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // The service-hub spinner is shown only while the alert box is checked; the btnAdd
                // checks read the box, not the visibility.
                if (isChecked) spinnerAlert.visibility = View.VISIBLE else spinnerAlert.visibility =
                    View.GONE
            }

        })
        imgFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // openFile is set before the request because onPermissionGranted reads it,
                // possibly only after the system permission prompt.
                openFile = true
                permissionHelper?.request(this@OrderSubjectsActivity)
            }

        })
        imgCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                openFile = false
                permissionHelper?.request(this@OrderSubjectsActivity)
            }

        })
        imgDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                layoutSelected.visibility = View.GONE
                // Clearing the path means addMessage sends no file part even though a file was
                // picked.
                imgPath = ""
            }
        })
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }
        })
        btnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var subject = etSubject.text.toString().trim()
                var message = etMessage.text.toString().trim()
                var alert = "0"
                var serviceHub = ""
                // Both fields are checked after trimming, so input of only spaces counts as empty.
                if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(message)) {
                    // Position 0 is the "Select Admin" placeholder inserted by fetchAdminList; before
                    // that list has loaded the spinner is empty and selectedItemPosition is -1.
                    if (spinnerAdmin.selectedItemPosition <= 0) {
                        MyApplication.warningAlert(
                            this@OrderSubjectsActivity,
                            "Please select admin first", "Add Message"
                        )
                        return
                    }
                    if (checkAlert.isChecked) {
                        // alert becomes "1" before the hub check, but an early return means
                        // nothing is sent in that case.
                        alert = "1"
                        if (spinnerAlert.selectedItemPosition <= 0) {
                            MyApplication.warningAlert(
                                this@OrderSubjectsActivity,
                                "Please select service hub first", "Add Message"
                            )
                            return
                        }
                    }
                    // This repeats the checks above. Reaching this line with the box checked means
                    // a positive position has already been confirmed, so serviceHub gets the id
                    // part of "id::name". With the box unchecked, serviceHub stays "" and alert
                    // stays "0".
                    if (checkAlert.isChecked) if (spinnerAlert.selectedItemPosition != 0) {
                        serviceHub = spinnerAlert.selectedItem.toString().split("::")[0]
                    }
                    // addMessage reads the admin id from the spinner's selected item itself.
                    addMessage(subject, message, spinnerAdmin, serviceHub, alert)
                } else {
                    MyApplication.warningAlert(
                        this@OrderSubjectsActivity,
                        "Please fill subject and message first", "Add Message"
                    )
                }
            }
        })
        dialog.show()
        // The dialog is shown first. A hub list still missing is fetched and bound to this
        // dialog's spinner when the answer arrives; otherwise the cached list is bound at once.
        if (serviceHubList.size == 0) getServiceHubList(spinnerAlert) else setSpinnerAdapter(
            spinnerAlert,
            serviceHubList
        )
    }

    /**
     * Builds the multipart form from seven text fields, with receiver_id taken as the id part of
     * the selected admin entry: "5::A" sends "5". On an OK status it finishes the activity.
     */
    private fun addMessage(
        subject: String,
        message: String,
        spinner: Spinner,
        serviceHub: String,
        alert: String
    ) {
        var techId = SharedPreferenceUtility.getInstance()
            .get(AppConstants.PREF_USER_ID, "")
        var requestBuilder = WebServiceHandler.createMultiPartBuilder(
            arrayOf(
                "tech_id",
                "subject",
                "message",
                "receiver_id",
                "order_id",
                "supplyalert",
                "servicehub"
            ), arrayOf(
                techId,
                subject,
                message,
                spinner.selectedItem.toString().split("::")[0],
                orderId,
                alert,
                serviceHub
            )
        )
        // As used here, element 0 of getFileNameAndType supplies the part's file name and element
        // 1 its media type string.
        if (!TextUtils.isEmpty(imgPath)) {
            var type = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type", "" + type[1])
            // FORM makes the body multipart/form-data, with the file sent under the field name
            // "image".
            requestBuilder.setType(MultipartBody.FORM)
                .addFormDataPart(
                    "image", "" + type[0],
                    RequestBody.create(MediaType.parse(type[1]), File(imgPath))
                )

        }
        var serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AddMSG", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            var obj = JSONObject(response)
                            // Here the status is matched ignoring case, while the three list
                            // requests require exactly "OK".
                            if (obj.getString("status").equals("OK", true)) {
                                Toast.makeText(
                                    this@OrderSubjectsActivity,
                                    "Message Sent Successfully",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Finishing returns to the previous screen, so the thread list
                                // here is not reloaded with the new thread.
                                finish()
                            } else {
                                MyApplication.errorAlert(
                                    this@OrderSubjectsActivity,
                                    "Couldn't send message", "Message"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }

        })
        serviceHandler.postMultiPart(AppConstants.URL_ADD_ORDER_MESSAGE, requestBuilder)
    }

    /**
     * The spinner is passed in so the answer is bound to the dialog that triggered the request.
     */
    private fun getServiceHubList(spinnerAlert: Spinner) {
        var requestBuilder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))
        var serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ServHubList", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            var obj = JSONObject(response)
                            if (obj.getString("status") == "OK") {
                                // Each hub becomes "servicehub_id::servicehub_name", and
                                // "0::Select Service Hub" is inserted at index 0 afterwards;
                                // btnAdd treats position 0 as no choice.
                                var listArray = obj.getJSONArray("servicehublist")
                                // A second dialog's request may answer too; each answer replaces the list.
                                serviceHubList.clear()
                                for (i in 0 until listArray.length()) {
                                    serviceHubList.add(
                                        listArray.getJSONObject(i).getInt("servicehub_id")
                                            .toString() + "::" + listArray.getJSONObject(i)
                                            .getString("servicehub_name")
                                    )
                                }
                                serviceHubList.add(
                                    0,
                                    "0::Select Service Hub"
                                )
                                setSpinnerAdapter(spinnerAlert, serviceHubList)
                            } else {
                                MyApplication.alertDialog(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get service hub list", "Message"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }

        })
        serviceHandler.post(
            AppConstants.URL_GET_SERVICE_HUB_LIST,
            requestBuilder,
            true
        )
    }

    /**
     * Partial grants and denials trigger nothing; the dialog stays open without an attachment.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {
        // Both pickers are started with startActivity, not startActivityForResult. Their results
        // come back only through the listener registered just before, to onFilesSelected or
        // onImagePicked.
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this)
            startActivity(Intent(this, FileSelectionActivity::class.java).putExtra("filter", "file"))
        } else {
            ImagePicker.picker = this
            startActivity(Intent(this, ImagePicker::class.java))
        }
    }

    override fun onPermissionDenied(requestCode: Int) {

    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system result to the helper, which then calls one of the callback methods
        // above with the same request code.
        if (permissionHelper != null) permissionHelper!!.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }


    override fun onFilesSelected(resultFileList: java.util.ArrayList<File>?) {
        // Only the first file is used; a null or empty list resets imgPath to empty and leaves the
        // shown file name unchanged.
        imgPath = resultFileList?.firstOrNull()?.getPath() ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            // The name shown is the text after the last slash: "/storage/docs/report.pdf" gives
            // index 15 and the name "report.pdf".
            var index = imgPath.lastIndexOf("/") + 1
            var fileName = imgPath.substring(index)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        // An empty or null path keeps any earlier selection. The bitmap is not used, since only
        // the path is uploaded.
        if (!TextUtils.isEmpty(imagePath)) {
            imgPath = imagePath!!
            var index = imagePath.lastIndexOf("/") + 1
            var fileName = imagePath.substring(index)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    // Entries are "id::name": the name is shown and the id is kept as the text view's tag.
    fun setSpinnerAdapter(spinner: Spinner?, list: ArrayList<String>) {
        // The adapter is built over the same list object. Each row's default text is replaced by
        // the name, with the id as the tag, so "3::North" displays "North" with tag "3".
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            list
        ) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val v = super.getView(position, convertView, parent)
                var id = list[position].split("::")[0]
                var name = list[position].split("::")[1]
                val textView = v.findViewById<TextView>(android.R.id.text1)
                textView.setText(name)
                textView.setTag(id)
                return v
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Drop-down rows get the same treatment, so the closed spinner and the open list
                // both show names rather than "id::name" strings.
                val v = super.getDropDownView(position, convertView, parent)
                var id = list[position].split("::")[0]
                var name = list[position].split("::")[1]
                val textView = v.findViewById<TextView>(android.R.id.text1)
                textView.setText(name)
                textView.setTag(id)
                return v
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // A null spinner leaves nothing bound, and the adapter is simply discarded.
        spinner?.adapter = adapter
    }
}
