package com.app.phlebio.model

/**
 * A supply hub shown on the map.
 */
class SupplyHub {
    var servicehubname: String = ""
    var address: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
