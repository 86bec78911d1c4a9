/*
 * Lists messages with subject, receiver, id and date, and holds an add-message dialog. In the
 * dialog, tapping the image asks AdminSubjectsActivity.permissionHelper for permission with this
 * adapter as the callback. On grant, the adapter registers itself as ImagePicker.picker and starts
 * ImagePicker. onImagePicked then stores the path and shows the bitmap in the dialog's imgFile.
 * Because of this, showDialog must have run before a pick result arrives.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import android.widget.LinearLayout
import android.widget.TextView

import com.app.phlebio.R
import com.app.phlebio.activity.AdminSubjectsActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.model.Message

class SubjectsAdapter(context: Context, val resId: Int, val subjectList: ArrayList<Message>) : ArrayAdapter<Message>(context, resId), PermissionHelper.PermissionCallback, ImagePicker.Picker {

    /**
     * Assigned only in showDialog; onImagePicked reads it, so a result that arrives before any
     * dialog is built throws UninitializedPropertyAccessException.
     */
    lateinit var imgFile: ImageView
    var mContext = context
    /**
     * Stays empty until a pick arrives with a non-empty path.
     */
    var imgPath = ""

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentView: View? = null
        val viewHolder: ViewHolder
        // A new row is inflated and its holder built only when there is no recycled view; a
        // recycled view brings its holder in its tag.
        if (convertView == null) {
            val vi: LayoutInflater = LayoutInflater.from(context)
            currentView = vi.inflate(resId, parent, false)
            viewHolder = ViewHolder()
            viewHolder.txtMessageId = currentView?.findViewById(R.id.txtMessageId) as TextView?
            viewHolder.textSubject = currentView?.findViewById(R.id.textSubject) as TextView?
            viewHolder.textReceiver = currentView?.findViewById(R.id.textReceiver) as TextView?
            viewHolder.textDate = currentView?.findViewById(R.id.textDate) as TextView?
            viewHolder.txtReply = currentView?.findViewById(R.id.txtReply) as TextView?
            currentView?.tag = viewHolder
        } else {
            currentView = convertView
            viewHolder = currentView.tag as ViewHolder
        }

        viewHolder.textSubject?.text = subjectList[position].subject
        viewHolder.textReceiver?.text = subjectList[position].receiverName
        viewHolder.txtMessageId?.text = "Messsage Id: ${subjectList[position].messageId}"
        // Keeps the text before the first space, so "X Y" shows "X"; text with no space is shown
        // whole.
        viewHolder.textDate?.text = (subjectList[position].dateTime).split(" ")[0]

        return currentView as View
    }

    //Show Dialog
    private fun showDialog() {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // The window's current attributes are copied and then changed, so the settings not set
        // here stay as they were.
        lp.copyFrom(dialog.window!!.attributes)
        val dialogWidth = LinearLayout.LayoutParams.MATCH_PARENT
        lp.width = dialogWidth
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        // Assigning the attributes back applies full width, wrapped height and centring; changing
        // lp alone would have no effect.
        dialog.window!!.attributes = lp
        val etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        val etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        imgFile = dialog.findViewById<ImageView>(R.id.imgFile)
        val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        imgFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Safe call: with no helper set, the tap does nothing.
                AdminSubjectsActivity.permissionHelper?.request(this@SubjectsAdapter)
            }
        })
        // Cancel only closes the dialog, through SubjectsAdapterShowDialogListener.
        btnCancel.setOnClickListener(SubjectsAdapterShowDialogListener(dialog))
        btnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Both inputs are trimmed first, so a field holding only spaces counts as empty.
                val strSubject = etSubject.text.toString().trim()
                val strMessage = etMessage.text.toString().trim()
                if (TextUtils.isEmpty(strSubject) || TextUtils.isEmpty(strMessage)) {
                    MyApplication.warningAlert(mContext as Activity, "Please fill subject and message first", "Add Message")
                }
            }

        })
        dialog.show()
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {

        // The adapter is registered before the activity starts, so that ImagePicker has a Picker
        // to call onImagePicked on.
        ImagePicker.picker = this
        mContext.startActivity(Intent(mContext, ImagePicker::class.java))
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        // The cast to Activity throws if the adapter was built with a non-Activity context.
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun getCount(): Int {
        return subjectList.size
    }

    class ViewHolder {
        internal var txtMessageId: TextView? = null
        internal var txtReply: TextView? = null
        internal var textSubject: TextView? = null
        internal var textReceiver: TextView? = null
        internal var textDate: TextView? = null
    }

    override fun onImagePicked(bitmap: Bitmap?, imagePath: String) {
        // An empty path is ignored, so the earlier path and image stay. A non-empty path with a
        // null bitmap clears the image view.
        if (!TextUtils.isEmpty(imagePath)) {
            this.imgPath = imagePath
            imgFile.setImageBitmap(bitmap)
        }
    }
}
