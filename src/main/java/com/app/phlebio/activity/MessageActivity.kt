/*
 * Shows a message thread passed in through the intent and lets the user post a text reply with at
 * most one attached file or camera image. The attach and camera buttons share one permission
 * request, and onPermissionGranted opens the matching picker. The picker callbacks store the
 * chosen path in imgPath and show the selection row. Sending builds a multipart form from the
 * first message in the list plus orderId, and posts it to the order or store endpoint depending on
 * whether orderId is empty. A successful response becomes a Message that is appended to
 * messageList and shown through the adapter.
 */
package com.app.phlebio.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.MessageAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Message
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.io.File

import kotlinx.android.synthetic.main.activity_message.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class MessageActivity : AppCompatActivity(), PermissionHelper.PermissionCallback,
    FileSelectionActivity.FilePicker, ImagePicker.Picker {
    lateinit var adapter: MessageAdapter
    var permissionHelper: PermissionHelper? = null
    var openFile: Boolean = false
    /**
     * Stays empty when the intent has no "orderId" extra. Empty selects the store-message endpoint
     * and the message_id/message response keys; otherwise the order endpoint and the conversation
     * keys are used.
     */
    var orderId = ""
    var messageList = ArrayList<Message>()
    val REQUEST_WRITE_STORAGE = 1001
    /**
     * An empty value means no attachment. It is set by both picker callbacks and cleared by the
     * delete button and after a successful send.
     */
    var imgPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        permissionHelper = PermissionHelper(
            this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,

                ), REQUEST_WRITE_STORAGE
        )
        // sendReply reads element 0 of this list, so the thread is expected to hold at least one
        // message.
        messageList = intent.getSerializableExtra("list") as ArrayList<Message>
        if (intent.hasExtra("orderId"))
            orderId = intent.getStringExtra("orderId")!!
        adapter = MessageAdapter(this, R.layout.row_message, messageList)
        listMessage.adapter = adapter
        imgAttach.setOnClickListener {
            openFile = true
            permissionHelper?.request(this)
        }
        imgCamera.setOnClickListener {
            openFile = false
            permissionHelper?.request(this)
        }
        imgDelete.setOnClickListener {
            layoutSelected.visibility = View.GONE
            // Clearing the path is what drops the attachment, because sendReply adds the image
            // part only when imgPath is non-empty.
            imgPath = ""
        }
        imgSend.setOnClickListener {
            // Whitespace-only input trims to empty and is rejected, so an attachment cannot be
            // sent without text.
            val message = etMessage.text.toString().trim()
            if (TextUtils.isEmpty(message)) {
                MyApplication.warningAlert(this, "Write message first", "Message")
                return@setOnClickListener
            }
            sendReply(message)
        }
        imgBack.setOnClickListener {
            finish()
        }
    }

    private fun sendReply(message: String) {
        // name and value are parallel arrays: the i-th name pairs with the i-th value, so their
        // order must stay in step.
        val name = arrayOf(
            "tech_id",
            "message_id",
            "message",
            "receiver_id",
            "order_id"

        )
        val value = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            messageList.get(0).messageId.toString(),
            message,
            messageList.get(0).receiveId.toString(),
            orderId

        )

        val multipartBuilder = WebServiceHandler.createMultiPartBuilder(name, value)
        if (!TextUtils.isEmpty(imgPath)) {
            // Index 0 is used as the file name and index 1 as the media type of the part.
            val fileName = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type", "" + fileName[1])
            Log.e("image", fileName[0])
            val fileType = fileName[1]
            // The attachment always goes in a form part named "image", whether it came from the
            // file chooser or the camera.
            multipartBuilder.setType(MultipartBody.FORM).addFormDataPart(
                "image",
                fileName[0],
                RequestBody.create(MediaType.parse(fileType), File(imgPath))
            )

        }
        val serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AddReply", response)
                // UI updates are wrapped in runOnUiThread, so they run on the main thread
                // whichever thread delivers the response.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        // The status is compared ignoring case, so "ok" also counts as success.
                        if (jsonObject.getString("status").equals("OK", true)) {
                            Toast.makeText(this@MessageActivity, "Reply Added Successfully", Toast.LENGTH_SHORT).show()
                            val topObject = jsonObject.getJSONObject("message_details")
                            val chatObject = Message()
                            // The two endpoints return different keys: store messages use
                            // message_id/message and order messages use
                            // conversation_id/conversation_message.
                            if (TextUtils.isEmpty(orderId)) {
                                chatObject.messageId = topObject.getInt("message_id")
                                chatObject.message= topObject.getString("message")
                            } else {
                                chatObject.messageId = topObject.getInt("conversation_id")
                                chatObject.message= topObject.getString("conversation_message")
                            }
                            chatObject.senderId = topObject.getInt("sender_id")
                            chatObject.receiveId = topObject.getInt("receiver_id")
                            // The subject is not in the response, so it is copied from the
                            // thread's first message.
                            chatObject.subject = messageList.get(0).subject
                            chatObject.senderName = topObject.getString("sender_name")
                            chatObject.receiverName = topObject.getString("receiver_name")
                            chatObject.dateTime = topObject.getString("datetime")
                            chatObject.fileLink = topObject.getString("filelink")
                            messageList.add(chatObject)
                            etMessage.text.clear()
                            layoutSelected.visibility = View.GONE
                            imgPath = ""
                            adapter.notifyDataSetChanged()
                            // After the append, count equals the new last index plus one, so the
                            // list scrolls to the end where the new reply is.
                            listMessage.smoothScrollToPosition(adapter.count)
                        } else {
                            MyApplication.errorAlert(this@MessageActivity, "Couldn't add reply", "Message")
                        }
                    } catch (e: JSONException) {
                        // A malformed body or a missing key is only printed. No alert is shown,
                        // and the typed text and attachment stay in place.
                        e.printStackTrace()
                    }
                }
            }
        })
        // An empty orderId posts to the store-message URL; any other value posts to the
        // order-message URL.
        if (TextUtils.isEmpty(orderId))
            serviceHandler.postMultiPart(
                AppConstants.URL_ADD_STORE_MESSAGE, multipartBuilder
            )
        else
            serviceHandler.postMultiPart(
                AppConstants.URL_ADD_ORDER_MESSAGE, multipartBuilder
            )
    }

    override fun onPermissionGranted(requestCode: Int) {
        // openFile tells whether the attach button (file chooser) or the camera button started the request
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this)
            startActivity(Intent(this, FileSelectionActivity::class.java).putExtra("filter", "file"))
        } else {
            ImagePicker.picker = this
            startActivity(Intent(this, ImagePicker::class.java))
        }
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?, requestCode: Int) {

    }

    override fun onPermissionDenied(requestCode: Int) {

    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to PermissionHelper, which was created with REQUEST_WRITE_STORAGE for
        // the storage and camera permissions.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    override fun onFilesSelected(resultFileList: ArrayList<File?>?) {
        // Only the first selected file is kept. A null or empty list yields "", the row stays as
        // it was, and any earlier attachment is dropped.
        imgPath = resultFileList?.firstOrNull()?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            // lastIndexOf gives -1 when there is no slash, so +1 keeps the whole path. For
            // "/sdcard/a.jpg" the slash is at 7 and substring(8) gives "a.jpg".
            val startIndex = imgPath.lastIndexOf('/')
            val fileName = imgPath.substring(startIndex + 1)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        // Only the path is used and the bitmap is ignored. A null or empty path leaves the
        // previous attachment untouched.
        if (!TextUtils.isEmpty(imagePath)) {
            imgPath = imagePath!!
            val startIndex = imgPath.lastIndexOf('/')
            val fileName = imgPath.substring(startIndex + 1)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }
}
