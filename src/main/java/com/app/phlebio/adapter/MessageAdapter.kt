/*
 * Binds chat messages to list rows, each row layout holding both a left (received) and a right
 * (sent) bubble. getView inflates a row only when none is recycled, caches its views in a
 * ViewHolder stored as the view's tag, and reuses that holder for recycled rows. A message whose
 * sender name equals "You", ignoring case, fills the right bubble and hides the left; any other
 * fills the left and hides the right. Message text is rendered as HTML, with URLImageParser
 * loading its images, and a file icon appears only when the message has a file link.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.phlebio.R
import com.app.phlebio.helper.URLImageParser
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Message

/**
 * The list is not passed to ArrayAdapter, so getCount and getView read messageList directly
 * instead of the base class's own storage.
 */
class MessageAdapter(context: Context, val resId: Int,
                     val messageList: ArrayList<Message>) : ArrayAdapter<Message>(context, resId) {

    var mContext: Context

    init {
        mContext = context
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var view: View
        // Inflation and view lookups happen only for new rows; a recycled convertView already
        // carries its holder in its tag.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(resId, parent, false)
            holder = ViewHolder()
            // The casts are to nullable types, and every later use goes through ?., so a row
            // layout lacking one of these ids is skipped rather than failing.
            holder.txtLeftName = view.findViewById(R.id.txtLeftName) as TextView?
            holder.txtRightName = view.findViewById(R.id.txtRightName) as TextView?
            holder.txtLeftMessage = view.findViewById(R.id.txtLeftMessage) as TextView?
            holder.txtRightMessage = view.findViewById(R.id.txtRightMessage) as TextView?
            holder.imgLeft = view.findViewById(R.id.imgLeft) as ImageView?
            holder.imgRight = view.findViewById(R.id.imgRight) as ImageView?
            holder.txtLeftDateTime = view.findViewById(R.id.txtLeftDateTime) as TextView?
            holder.txtRightDateTime = view.findViewById(R.id.txtRightDateTime) as TextView?
            holder.layoutLeft = view.findViewById(R.id.layoutLeft) as RelativeLayout?
            holder.layoutRight = view.findViewById(R.id.layoutRight) as RelativeLayout?

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // For example, a senderName of "you" or "YOU" is treated as sent; any other name is
        // treated as received.
        if (messageList[position].senderName.equals("You", ignoreCase = true)) {
            //sent message
            holder.layoutRight?.visibility = View.VISIBLE
            holder.layoutLeft?.visibility = View.GONE

            holder.txtRightName?.setText(messageList[position].senderName)
            holder.txtRightMessage?.setText(Html.fromHtml(messageList[position].message,
                    URLImageParser(holder.txtRightMessage, mContext), null))

            holder.txtRightDateTime?.setText(messageList[position].dateTime)

            // An empty or null link hides the icon; a listener set by an earlier bind stays
            // attached, but it cannot be tapped while the icon is hidden.
            if (TextUtils.isEmpty(messageList[position].fileLink)) {
                holder.imgRight?.visibility = View.GONE
            } else {
                holder.imgRight?.visibility = View.VISIBLE

                // The listener looks up messageList at click time using the captured position.
                // mContext must be an Activity here, because the download call receives it cast to
                // one.
                holder.imgRight?.setOnClickListener {
                    //download file if exist
                    val fileLink = messageList[position].fileLink
                    Utils.downloadFile(fileLink, mContext as Activity, true)
                }
            }
        } else {
            //receive message
            holder.layoutRight?.visibility = View.GONE
            holder.layoutLeft?.visibility = View.VISIBLE

            holder.txtLeftName?.setText(messageList[position].senderName)
            holder.txtLeftMessage?.setText(Html.fromHtml(messageList[position].message,
                    URLImageParser(holder.txtLeftMessage, mContext), null))

            holder.txtLeftDateTime?.setText(messageList[position].dateTime)

            if (TextUtils.isEmpty(messageList[position].fileLink)) {
                holder.imgLeft?.visibility = View.GONE
            } else {
                holder.imgLeft?.visibility = View.VISIBLE

                holder.imgLeft?.setOnClickListener {
                    //download file if exist
                    val fileLink = messageList[position].fileLink
                    Utils.downloadFile(fileLink, mContext as Activity, true)
                }
            }
        }

        return view
    }

    /**
     * Sets the number of rows from messageList rather than from ArrayAdapter's own storage, which
     * stays empty.
     */
    override fun getCount(): Int {
        return messageList.size
    }

    /**
     * Caches a row's views so each bind avoids repeated lookups; a field stays null when the
     * layout has no view with that id.
     */
    class ViewHolder {

        internal var txtLeftName: TextView? = null
        internal var txtLeftMessage: TextView? = null
        internal var imgLeft: ImageView? = null
        internal var txtLeftDateTime: TextView? = null
        internal var layoutLeft: RelativeLayout? = null
        internal var txtRightName: TextView? = null
        internal var txtRightMessage: TextView? = null
        internal var imgRight: ImageView? = null
        internal var txtRightDateTime: TextView? = null
        internal var layoutRight: RelativeLayout? = null
    }
}
