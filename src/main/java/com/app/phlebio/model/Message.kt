package com.app.phlebio.model

import java.io.Serializable

/**
 * A message of a thread; the first message of a thread carries the thread in messageList.
 */
class Message : Serializable {
    var id: Int = 0
    var messageId: Int = 0
    var senderId: Int = 0
    var receiveId: Int = 0
    var subject: String = ""
    var message: String = ""
    var senderName: String = ""
    var receiverName: String = ""
    var dateTime: String = ""
    var fileLink: String = ""
    var messageList: ArrayList<Message> = ArrayList()
}
