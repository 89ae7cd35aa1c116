/*
 * Plain Gson mapping of one parked call: the parkee's name and number, the parker's name and
 * number, the slot and a uid, all kept as strings. It does not extend PwResponse, so it carries
 * only these six fields. Any key missing from the JSON leaves its field null, and toString prints
 * all six with nulls shown as null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class ParkedCall {

    @SerializedName("parkee_name")
    private String parkeeName;

    @SerializedName("parkee_num")
    private String parkeeNumber;

    @SerializedName("parker_name")
    private String parkerName;

    @SerializedName("parker_num")
    private String parkerNumber;

    @SerializedName("slot")
    private String slot;

    @SerializedName("uid")
    private String uid;

    public String getParkeeName() {
        return parkeeName;
    }

    public void setParkeeName(String parkeeName) {
        this.parkeeName = parkeeName;
    }

    public String getParkeeNumber() {
        return parkeeNumber;
    }

    public void setParkeeNumber(String parkeeNumber) {
        this.parkeeNumber = parkeeNumber;
    }

    public String getParkerName() {
        return parkerName;
    }

    public void setParkerName(String parkerName) {
        this.parkerName = parkerName;
    }

    public String getParkerNumber() {
        return parkerNumber;
    }

    public void setParkerNumber(String parkerNumber) {
        this.parkerNumber = parkerNumber;
    }

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ParkedCall{" +
                "parkeeName='" + parkeeName + '\'' +
                ", parkeeNumber='" + parkeeNumber + '\'' +
                ", parkerName='" + parkerName + '\'' +
                ", parkerNumber='" + parkerNumber + '\'' +
                ", slot='" + slot + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
