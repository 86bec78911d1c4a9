/*
 * Holds one order record as a mutable, Java-serializable value object; every property has a
 * default of an empty string, zero or an empty list, so an instance can be built with no arguments
 * and filled in field by field.
 */
package com.app.phlebio.model

import java.io.Serializable

/**
 * Being a data class, equals, hashCode and copy use every constructor property; copy is shallow,
 * so a copied Order shares the same progressNotes list, which may also be set to null despite its
 * empty-list default.
 */
data class Order(
    var orderId: String = "",
    var serviceDate: String = "",
    var patientName: String = "",
    var patientPhone: String = "",
    var clientName: String = "",
    var address: String = "",
    var currentStatus: String = "",
    var statusDate: String = "",
    var distance: String = "",
    var orderCode: String = "",
    var status: String = "",
    var patientDob: String = "",
    var patientGender: String = "",
    var patientId: String = "",
    var patientNotes: String = "",
    var ssn: String = "",
    var room: String = "",
    var primeInsuranceName: String = "",
    var primeInsuranceId: String = "",
    var secondInsuranceName: String = "",
    var secondInsuranceId: String = "",
    var facilityName: String = "",
    var serviceName: String = "",
    var dxCode: String = "",
    var testTube: String = "",
    var fasting: String = "",
    var notes: String = "",
    var warningstatus: Int = 0,
    var laboratory: String = "",
    var labTest: String = "",
    var warning: String = "",
    var urgency: String = "",
    var zplURL: String = "",
    var drawtimepicture: Int = 0,
    var drawTime: String = "",
    var ccInfo: String = "",
    var progressNotes: ArrayList<String>? = ArrayList()
) : Serializable
