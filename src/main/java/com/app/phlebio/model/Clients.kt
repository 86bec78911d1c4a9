/*
 * Plain mutable holder: text fields start as empty strings and number fields as 0 until a caller
 * fills them in.
 */
package com.app.phlebio.model

/**
 * One client (stop) of today's route.
 */
class Clients {
    var clientId: String = ""
    var clientName: String = ""
    var clientPhone: String = ""
    var address: String = ""
    var distance: String = ""
    var statusName: String = ""
    var status: String = ""
    var totalOrders: Int = 0
    var totalCollected: Int = 0
    var drawtimepicture: Int = 0
    var warningstatus: Int = 0
    var clientTypeStatus: Int = 0
}
