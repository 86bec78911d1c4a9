/*
 * Holds one record's values as package-visible fields, with a getter and setter for each field.
 * Nothing is checked, converted or derived: each getter returns exactly what its setter last
 * stored. Anything never set reads as null for text fields and 0 for int fields. Callers fill it
 * field by field and read it back the same way, so no field depends on any other and the order of
 * setter calls does not matter.
 */
package com.app.phlebio.model;

public class Patient {

    /**
     * Package-private fields, so other classes in com.app.phlebio.model can read or write them
     * directly without going through the setters.
     */
    String clientName;
    String orderCode;
    String labTestCode;
    String clientID;
    String techID;
    String patientID;
    String patientName;
    /**
     * Kept as a String even though totalPatient and totalCollectedPatient are ints, so a caller
     * that needs a number must parse it and handle null or non-numeric text itself.
     */
    String totalOrders;
    String room;
    String drawTime;
    String urgency;
    String status;
    String statusName;
    String patientDob;
    /**
     * Despite its name, this is a single String, not an array or list; any splitting or parsing of
     * its contents happens outside this class.
     */
    String ordersArray;
    /**
     * Unset int fields default to 0, so a value of 0 here cannot be told apart from a value that
     * was never set.
     */
    int totalPatient;
    int totalCollectedPatient;
    int orderID;
    int drawTimePicture;
    int warningStatus;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getLabTestCode() {
        return labTestCode;
    }

    public void setLabTestCode(String labTestCode) {
        this.labTestCode = labTestCode;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getTechID() {
        return techID;
    }

    public void setTechID(String techID) {
        this.techID = techID;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getTotalOrders() {
        return totalOrders;
    }

    public void setTotalOrders(String totalOrders) {
        this.totalOrders = totalOrders;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getDrawTime() {
        return drawTime;
    }

    public void setDrawTime(String drawTime) {
        this.drawTime = drawTime;
    }

    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public int getTotalPatient() {
        return totalPatient;
    }

    public void setTotalPatient(int totalPatient) {
        this.totalPatient = totalPatient;
    }

    public int getTotalCollectedPatient() {
        return totalCollectedPatient;
    }

    public void setTotalCollectedPatient(int totalCollectedPatient) {
        this.totalCollectedPatient = totalCollectedPatient;
    }

    public int getOrderID() {
        return orderID;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

    public int getDrawTimePicture() {
        return drawTimePicture;
    }

    public void setDrawTimePicture(int drawTimePicture) {
        this.drawTimePicture = drawTimePicture;
    }

    public int getWarningStatus() {
        return warningStatus;
    }

    public void setWarningStatus(int warningStatus) {
        this.warningStatus = warningStatus;
    }

    /**
     * The date of birth is stored as plain text, with no format check or date parsing.
     */
    public String getPatientDob() {
        return patientDob;
    }

    public void setPatientDob(String patientDob) {
        this.patientDob = patientDob;
    }

    public String getOrdersArray() {
        return ordersArray;
    }

    /**
     * Stores the text as given, null included; nothing here parses it or keeps it in sync with
     * totalOrders.
     */
    public void setOrdersArray(String ordersArray) {
        this.ordersArray = ordersArray;
    }
}
