/*
 * Shows the signed-in user's message threads in a list and lets them compose a message to an admin
 * in a dialog, with an optional file or camera attachment. onCreate fetches the admin list first,
 * and only when that request succeeds are the threads fetched and shown. The dialog fills one
 * spinner from the admin list and another from a service hub list fetched on first use. Both lists
 * hold "id::name" strings with a placeholder at index 0. Tapping an attach icon records which
 * picker to open, asks for permissions, and the picker callback stores the chosen path in imgPath.
 * addMessage posts everything as a multipart form and, on success, starts a fresh copy of this
 * activity and finishes the current one.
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
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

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

class AdminSubjectsActivity : DrawerBaseActivity(), PermissionHelper.PermissionCallback, FileSelectionActivity.FilePicker, ImagePicker.Picker {

    /**
     * Request code given to the PermissionHelper built in onCreate.
     */
    val REQUEST_WRITE_STORAGE = 1001
    /**
     * These four views are bound in showDialog, so they exist only after a dialog has been opened;
     * the picker callbacks write to the views of the most recently opened dialog.
     */
    lateinit var imgDelete: ImageView
    lateinit var imgFile: ImageView
    lateinit var layoutSelected: RelativeLayout
    lateinit var txtFileName: TextView
    /**
     * True when the file icon was tapped and false for the camera icon; onPermissionGranted reads
     * it to choose which picker to start.
     */
    var openFile: Boolean = false
    /**
     * Path of the attachment to send; an empty string means none, and addMessage adds the file
     * part only when it is non-empty.
     */
    var imgPath: String = ""

    /**
     * One entry per thread, the thread's first message, whose messageList holds the whole thread;
     * its order matches the list rows.
     */
    var subjectsList = ArrayList<Message>()
    /**
     * Entries are "id::name" strings, with "0::Select Admin" inserted at index 0 once loaded.
     */
    var adminList = ArrayList<String>()
    /**
     * Same "id::name" format; it stays empty until the first successful fetch, and showDialog uses
     * that emptiness to decide whether to fetch.
     */
    var serviceHubList = ArrayList<String>()

    companion object {
        // Held in the companion, so one helper is shared by every instance of this activity; each
        // onCreate replaces it with a helper bound to the new instance.
        var permissionHelper: PermissionHelper? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_subjects)

        // Storage and camera are requested together whichever icon is tapped.
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_WRITE_STORAGE)
        // Loading the threads is chained inside this call's success path, so the two requests
        // always run in this order.
        fetchAdminList()

        layoutAddMessage.setOnClickListener { showDialog() }
        // The row position indexes subjectsList directly, because the adapter was built from that
        // same list.
        listMessage.setOnItemClickListener { _, _, position, _->
            startActivity(
                Intent(this@AdminSubjectsActivity, MessageActivity::class.java).putExtra("list", subjectsList[position].messageList as Serializable))
        }
    }

    /**
     * Posts user=1 and builds adminList on the UI thread, e.g. [{admin_id:7, admin_name:"A"}]
     * becomes ["0::Select Admin", "7::A"].
     */
    private fun fetchAdminList() {
        val builder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))
        val webServiceHandler = WebServiceHandler(this@AdminSubjectsActivity)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String) {
                Log.e("AdminList", response)
                runOnUiThread(Runnable {
                    try {
                        val obj = JSONObject(response)
                        if (obj.getString("status") == "OK") {
                            val jsonArray = obj.getJSONArray("adminlist")
                            for (x in 0 until jsonArray.length()) {
                                adminList.add(jsonArray.getJSONObject(x).getInt("admin_id").toString() + "::" +
                                        jsonArray.getJSONObject(x).getString("admin_name"))
                            }
                            // The placeholder is inserted after the loop, so real admins start at
                            // position 1; btnAdd treats position 0 as no choice.
                            adminList.add(0, "0::Select Admin")
                            // On a non-OK status this is skipped, so the threads are never
                            // requested and the list stays without an adapter.
                            getAdminMessages()
                        }
                        else MyApplication.alertDialog(this@AdminSubjectsActivity, "Couldn't get receiver list", "Message")
                    } catch (e: JSONException) {
                        // A malformed response is only logged; the user sees no alert.
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_ADMIN_LIST, builder, true)
    }

    /**
     * Sends the stored user id as tech_id, or an empty string if none is stored; "message_details"
     * is an array of arrays, one inner array per thread.
     */
    fun getAdminMessages() {
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")))
        val webServiceHandler = WebServiceHandler(this@AdminSubjectsActivity)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String) {
                Log.e("AdminMsgs", response)
                runOnUiThread(Runnable {
                    try {
                        val responseObj = JSONObject(response)
                        if (responseObj.getString("status") == "OK") {
                            val jsonArray = responseObj.getJSONArray("message_details")
                            // Example: [[m1, m2], [m3]] gives subjectsList = [m1, m3],
                            // m1.messageList = [m1, m2] and m3.messageList = [m3].
                            for (i in 0 until jsonArray.length()) {
                                val nestArray = jsonArray.getJSONArray(i)
                                val list = ArrayList<Message>()
                                for (j in 0 until nestArray.length()) {
                                    val obj = nestArray.getJSONObject(j)
                                    val message = Message()
                                    message.id = obj.getInt("id")
                                    message.messageId = obj.getInt("message_id")
                                    message.senderId = obj.getInt("sender_id")
                                    message.receiveId = obj.getInt("receiver_id")
                                    message.subject = obj.getString("subject")
                                    message.message = obj.getString("message")
                                    message.senderName = obj.getString("sender_name")
                                    message.receiverName = obj.getString("receiver_name")
                                    message.dateTime = obj.getString("datetime")
                                    message.fileLink = obj.getString("filelink")
                                    // The first message of each thread represents the subject entry
                                    if (j == 0) subjectsList.add(message)
                                    list.add(message)
                                }
                                // subjectsList[i] is the message added at j == 0 for this thread,
                                // as long as every inner array holds at least one message.
                                subjectsList[i].messageList = list
                            }
                            // The adapter is built only after every thread is parsed; emptyView is
                            // shown whenever the list has no rows.
                            listMessage.adapter = SubjectsAdapter(this@AdminSubjectsActivity, R.layout.row_subject, subjectsList)
                            listMessage.emptyView = emptyView
                        }
                        else {
                            MyApplication.errorAlert(this@AdminSubjectsActivity, "Couldn't get messages", "Messages")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_FETCH_ADMIN_MESSAGE, builder, true)
    }

    /**
     * Each tap builds a new dialog, and the lateinit view fields are rebound to it.
     */
    private fun showDialog() {
        // A new dialog starts with no attachment; one picked in a dialog that was cancelled is dropped.
        imgPath = ""
        val dialog = Dialog(this@AdminSubjectsActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)

        // Copies the window's current attributes, then sets full width, content height and
        // centring; this must run after setContentView, which gives the dialog its window content.
        val wmLayoutParams = WindowManager.LayoutParams()
        wmLayoutParams.copyFrom(dialog.window!!.attributes)
        wmLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        wmLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        wmLayoutParams.gravity = Gravity.CENTER
        dialog.window!!.attributes = wmLayoutParams

        val spinnerAdmin = dialog.findViewById<Spinner>(R.id.spinnerAdmin)
        val spinnerAlert = dialog.findViewById<Spinner>(R.id.spinnerAlert)
        val checkAlert = dialog.findViewById<CheckBox>(R.id.checkAlert)
        val etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        val etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        // These views are stored in fields rather than locals so that onFilesSelected and
        // onImagePicked can update this dialog.
        layoutSelected = dialog.findViewById(R.id.layoutSelected)
        txtFileName = dialog.findViewById(R.id.txtFileName)
        imgFile = dialog.findViewById(R.id.imgFile)
        val imgCamera = dialog.findViewById<ImageView>(R.id.imgCamera)
        imgDelete = dialog.findViewById(R.id.imgDelete)
        val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        // Uses adminList as it stands; if the admin request has not answered yet, the spinner
        // shows what has loaded so far, possibly nothing.
        setSpinnerAdapter(spinnerAdmin, adminList)

        // The service hub spinner is visible only while the alert box is checked.
        checkAlert.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) spinnerAlert.visibility = View.VISIBLE
            else spinnerAlert.visibility = View.GONE
        }

        // The picker itself opens from onPermissionGranted; openFile carries the choice across the
        // permission request.
        imgFile.setOnClickListener {
            openFile = true
            permissionHelper?.request(this@AdminSubjectsActivity)
        }

        imgCamera.setOnClickListener {
            openFile = false
            permissionHelper?.request(this@AdminSubjectsActivity)
        }

        // Hides the attachment row and clears imgPath, so addMessage sends no file.
        imgDelete.setOnClickListener {
            layoutSelected.visibility = View.GONE
            imgPath = ""
        }

        // Cancelling only dismisses; imgPath is cleared at the next showDialog.
        btnCancel.setOnClickListener { dialog.dismiss() }

        // Checks run in order (subject and message, admin, then service hub if alert is set); the
        // first failure shows a warning and nothing is sent.
        btnAdd.setOnClickListener {
            val subject = etSubject.text.toString().trim()
            val message = etMessage.text.toString().trim()
            val alert = if (checkAlert.isChecked) "1" else "0"
            var serviceHub = ""
            if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
                MyApplication.warningAlert(this@AdminSubjectsActivity, "Please fill subject and message first", "Add Message")
                return@setOnClickListener
            }

            // Position 0 is the "Select Admin" placeholder, not a real receiver; -1 means the list
            // has not loaded yet.
            if (spinnerAdmin.selectedItemPosition <= 0) {
                MyApplication.warningAlert(this@AdminSubjectsActivity, "Please select admin first", "Add Message")
                return@setOnClickListener
            }

            // Position 0 is "0::Select Service Hub"; -1 means the hub list has no items yet.
            if (checkAlert.isChecked && spinnerAlert.selectedItemPosition <= 0) {
                MyApplication.warningAlert(this@AdminSubjectsActivity, "Please select service hub first", "Add Message")
                return@setOnClickListener
            }

            // Whenever the box is checked, the check above guarantees a position above 0, so this
            // takes the id half, e.g. "12::North" gives "12".
            if (checkAlert.isChecked && spinnerAlert.selectedItemPosition != 0)
                serviceHub = spinnerAlert.selectedItem.toString().split("::")[0]

            // serviceHub stays an empty string when the alert box is unchecked.
            addMessage(subject, message, spinnerAdmin, dialog, serviceHub, alert)
        }
        dialog.show()

        // Runs after show(); the first dialog fetches the hubs and fills the spinner when the
        // answer arrives, and later dialogs reuse the cached list.
        if (serviceHubList.size == 0) getServiceHubList(spinnerAlert)
        else setSpinnerAdapter(spinnerAlert, serviceHubList)
    }

    /**
     * Posts user=1 and, on success, rebuilds serviceHubList with its placeholder and binds it to
     * the given spinner.
     */
    private fun getServiceHubList(spinnerAlert: Spinner) {
        val builder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))
        val webServiceHandler = WebServiceHandler(this@AdminSubjectsActivity)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String) {
                Log.e("ServHubList", response)
                runOnUiThread(Runnable {
                    try {
                        val obj = JSONObject(response)
                        if (obj.getString("status") == "OK") {
                            val jsonArray = obj.getJSONArray("servicehublist")
                            // A second dialog's request may answer too; each answer replaces the list.
                            serviceHubList.clear()
                            for (x in 0 until jsonArray.length()) {
                                serviceHubList.add(jsonArray.getJSONObject(x).getInt("servicehub_id").toString() + "::" +
                                        jsonArray.getJSONObject(x).getString("servicehub_name"))
                            }
                            // The placeholder goes to index 0 after the loop, matching the
                            // position checks in btnAdd.
                            serviceHubList.add(0, "0::Select Service Hub")
                            setSpinnerAdapter(spinnerAlert, serviceHubList)
                        }
                        else MyApplication.alertDialog(this@AdminSubjectsActivity, "Couldn't get service hub list", "Message")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_SERVICE_HUB_LIST, builder, true)
    }

    /**
     * receiver_id is the id half of the selected admin item, e.g. "7::A" gives "7"; supplyalert is
     * "1" or "0".
     */
    private fun addMessage(subject: String, message: String, spinnerAdmin: Spinner, dialog: Dialog, serviceHub: String, alert: String) {
        val builder = WebServiceHandler.createMultiPartBuilder(arrayOf("tech_id", "subject", "message",
            "receiver_id", "supplyalert", "servicehub"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""), subject, message,
                spinnerAdmin.selectedItem.toString().split("::")[0], alert, serviceHub))

        // The file goes in a part named "image"; getFileNameAndType's result supplies the file
        // name at [0] and the media type at [1].
        if (!TextUtils.isEmpty(imgPath)) {
            val type = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type", "" + type[1])
            builder.setType(MultipartBody.FORM).addFormDataPart("image", "" + type[0],
                RequestBody.create(MediaType.parse(type[1]), File(imgPath)))
        }

        val webServiceHandler = WebServiceHandler(this@AdminSubjectsActivity)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String) {
                Log.e("AddMSG", response)
                runOnUiThread(Runnable {
                    try {
                        val obj = JSONObject(response)
                        // Unlike the fetch requests, the status here is compared
                        // case-insensitively.
                        if (obj.getString("status").equals("OK", true)) {
                            Toast.makeText(this@AdminSubjectsActivity, "Message Sent Successfully", Toast.LENGTH_SHORT).show()
                            // Starting a new instance and finishing this one reloads both lists
                            // from the server, so the sent message shows up.
                            startActivity(Intent(this@AdminSubjectsActivity, AdminSubjectsActivity::class.java))
                            finish()
                        }
                        else MyApplication.errorAlert(this@AdminSubjectsActivity, "Couldn't send message", "Message")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Unlike the fetches, a malformed response here also shows an error to the
                        // user.
                        MyApplication.errorAlert(this@AdminSubjectsActivity, "Couldn't send message", "Message")
                    }
                })
            }
        })
        webServiceHandler.postMultiPart(AppConstants.URL_ADD_STORE_MESSAGE, builder)
    }

    /**
     * The picker's listener is registered through a static setter before the picker starts, so the
     * result comes back to onFilesSelected or onImagePicked.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this@AdminSubjectsActivity)
            startActivity(
                Intent(this@AdminSubjectsActivity, FileSelectionActivity::class.java).putExtra("filter", "file"))
        }
        else {
            ImagePicker.picker = this@AdminSubjectsActivity
            startActivity(Intent(this@AdminSubjectsActivity, ImagePicker::class.java))
        }
    }

    /**
     * Partial grants, denials and system denials are all ignored, so no picker opens and no
     * message is shown.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<String>?, requestCode: Int) { }

    override fun onPermissionDenied(requestCode: Int) { }

    override fun onPermissionDeniedBySystem(requestCode: Int) { }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only the first file is used; a null or empty list leaves imgPath empty and the attachment
     * row unchanged. Example: "/sdcard/Docs/a.pdf" shows "a.pdf".
     */
    override fun onFilesSelected(resultFileList: ArrayList<File>?) {
        imgPath = resultFileList?.firstOrNull()?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            val filename = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            txtFileName.text = filename
            layoutSelected.visibility = View.VISIBLE
        }
    }

    /**
     * The bitmap is not used; a null or empty path is ignored and any earlier attachment is kept.
     */
    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        if (!TextUtils.isEmpty(imagePath)) {
            imgPath = imagePath!!
            val filename = imagePath.substring(imagePath.lastIndexOf("/") + 1)
            txtFileName.text = filename
            layoutSelected.visibility = View.VISIBLE
        }
    }

    // Items are stored as "id::name"; only the name is shown and the id is kept as the view's tag
    fun setSpinnerAdapter(spinner: Spinner?, list: ArrayList<String>) {
        // Every item must contain "::"; for example, "7::A" is shown as "A" and its TextView is
        // tagged "7", both in the closed spinner and in the drop-down.
        var adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {

            override fun getView(position: Int, convertedView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertedView, parent)

                val item = list[position]
                val id = item.split("::")[0]
                val value = item.split("::")[1]

                val txtView = view.findViewById<TextView>(android.R.id.text1)
                txtView.text = value
                txtView.tag = id

                return view
            }

            override fun getDropDownView(position: Int, convertedView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertedView, parent)

                val item = list[position]
                val id = item.split("::")[0]
                val value = item.split("::")[1]

                val txtView = view.findViewById<TextView>(android.R.id.text1)
                txtView.text = value
                txtView.tag = id

                return view!!
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = adapter
    }

    /**
     * Runs on every return to the foreground, resetting the toolbar title and marking Messages as
     * checked in the drawer.
     */
    override fun onResume() {
        super.onResume()
        txtTitle.text = "Message"
        navigationView.menu.findItem(R.id.action_messages).isChecked = true
    }
}
