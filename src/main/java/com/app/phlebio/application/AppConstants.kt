/*
 * Holds app-wide settings: two mutable flags, order status codes, preference key names and
 * endpoint URLs. Most URLs are built by joining a base domain with fixed path suffixes. The base
 * domain and the geocoding URL can be overridden through JVM system properties.
 */
package com.app.phlebio.application

object AppConstants {

    /**
     * DEBUG and BACKGROUND_STATUS are mutable and shared by every caller of this object, so a
     * change made anywhere is seen everywhere.
     */
    var DEBUG = true
    var BACKGROUND_STATUS = 0

    /**
     * Status codes are strings running from "0" for new to "7" for completed, so they compare by
     * string equality, not as numbers.
     */
    val NEW_ORDERS = "0"
    val ACCEPTED_ORDERS = "1"
    val PROGRESS_ORDERS = "2"
    val IN_ROUTE_ORDERS = "3"
    val ARRIVED_ORDERS = "4"
    val PERFORMED_ORDERS = "5"
    val DELIVERED_ORDERS = "6"
    val COMPLETED_ORDERS = "7"

    val PREF_USER_ID = "user_id"
    val PREF_IS_LOGGED_IN = "isLoggedIn"
    val PREF_USER_NAME = "user_name"
    val PREF_FIRST_NAME = "first_name"
    val PREF_LAST_NAME = "last_name"
    val PREF_EMAIL = "email"
    val PREF_IMAGE = "image"
    val PREF_PHONE = "phone"
    val PREF_TOKEN = "token"

    val URL_DOMAIN = System.getProperty("phlebio.url.domain", "https://api.specimen-service.example/")
    val URL_BASE = URL_DOMAIN + "api/partner/"



    /**
     * Each endpoint is URL_BASE plus a suffix used exactly as written, mixed case included; for
     * example URL_END_SHIFT ends in "Endshift".
     */
    val URL_SIGN_UP = URL_BASE + "register"
    val URL_LOGIN = URL_BASE + "checklogin"
    val URL_UPDATE_LOCATION = URL_BASE + "track_location"
    /**
     * This URL is not built from URL_BASE and ends with "latlng=", so callers append the
     * coordinates directly.
     */
    val URL_REVERSE_GEO_ADDRESS = System.getProperty("phlebio.url.geocode", "https://maps.googleapis.com/maps/api/geocode/json?latlng=")
    val URL_GET_ORDERS = URL_BASE + "order_records"
    val URL_GET_ORDER_DETAILS = URL_BASE + "order_records_details"
    val URL_GET_DASHBOARD = URL_BASE + "dashboard"
    val URL_CHANGE_STATUS = URL_BASE + "Orderstatuschange"
    val URL_GET_FILE = URL_BASE + "zplfile"

    val URL_GET_CLIENTS = URL_BASE + "dashboardorders"
    val URL_REJECT_FULL_ROUTE = URL_BASE + "dashboardrejectedallroute"
    val URL_ACCEPT_FULL_ROUTE = URL_BASE + "dashboardacceptedallroute"
    val URL_REJECT_CLIENT = URL_BASE + "dashboardclientrejected"
    val URL_ACCEPT_CLIENT = URL_BASE + "dashboardclientorderstatus"
    val URL_GET_CLIENT_ORDERS = URL_BASE + "orderrecords"
    val URL_CHANGE_STATUS_COLLECTED = URL_BASE + "collectedstatus"
    val URL_CHANGE_ORDER_STATUS_REJECTED = URL_BASE + "orderrejected"
    val URL_GET_COLLECTED_CLIENTS = URL_BASE + "Allcollectedorder"
    val URL_GET_SINGLE_LAB_ZPL_FILE = URL_BASE + "singlezplfile"
    val URL_ADD_ORDER_MESSAGE = URL_BASE + "storeorderconversation"
    val URL_ADD_STORE_MESSAGE = URL_BASE + "storemessage"
    val URL_FETCH_ADMIN_MESSAGE =  URL_BASE + "fetchmessages"
    val URL_GET_ADMIN_LIST =  URL_BASE + "adminlist"
    val URL_FETCH_ORDER_MESSAGE = URL_BASE + "fetchorderconversation"
    val URL_GET_SERVICE_HUB_LIST = URL_BASE + "servicehub"
    val URL_START_SHIFT = URL_BASE + "startshift"
    val URL_END_SHIFT =  URL_BASE + "Endshift"

    val URL_GET_PATIENTS = URL_BASE + "patientslist"
    val URL_GET_PATIENT_ORDERS = URL_BASE + "patientsorderrecords"
    val URL_REJECT_PATIENT_ORDERS = URL_BASE + "patientorderrejected"
    val URL_GET_REJECT_REASONS = URL_BASE + "reject_reasons"
    val URL_COLLECT_PATIENT_ORDERS = URL_BASE + "patientordercollected"
    val URL_GET_PATIENT_ZPL_FILE = URL_BASE + "patientzplfile"
    /**
     * Every value is fixed when AppConstants first initializes, so setting either system property
     * after that has no effect.
     */
    val URL_GET_SUPPLY_HUBS =  URL_BASE + "supplyhub"
}
