/*
 * Gson-mapped call-state event that extends PwEvent, so "type" and "event" come from the base
 * class. It has no time or incoming fields. getCall turns it into a Call model the same way
 * CallStartedEvent does, copying all ten of its own fields.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

public class CallStateEvent extends PwEvent {
    @SerializedName("callrecord")
    private int callRecord;
    @SerializedName("cdr_uid")
    private String cdrUid;
    @SerializedName("connectedName")
    private String connectedName;
    /**
     * Reads the JSON key "connectedNum" into a field named connectedNumber, so the getter and
     * setter use the longer name.
     */
    @SerializedName("connectedNum")
    private String connectedNumber;
    @SerializedName("ctype")
    private int callType;
    @SerializedName("number")
    private String number;
    @SerializedName("pbx_user")
    private int pbxUser;
    @SerializedName("state")
    private int state;
    @SerializedName("uid")
    private String uid;
    @SerializedName("sip_call_id")
    private String sipCallId;

    public int getCallRecord() {
        return callRecord;
    }

    public void setCallRecord(int callRecord) {
        this.callRecord = callRecord;
    }

    public String getCdrUid() {
        return cdrUid;
    }

    public void setCdrUid(String cdrUid) {
        this.cdrUid = cdrUid;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getPbxUser() {
        return pbxUser;
    }

    public void setPbxUser(int pbxUser) {
        this.pbxUser = pbxUser;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    @Override
    public String toString() {
        // Lists only this class's fields; the type and event name inherited from PwEvent are left
        // out of the output.
        return "CallStateEvent{" +
                "callRecord=" + callRecord +
                ", cdrUid='" + cdrUid + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", connectedNumber='" + connectedNumber + '\'' +
                ", callType=" + callType +
                ", number='" + number + '\'' +
                ", pbxUser=" + pbxUser +
                ", state=" + state +
                ", uid='" + uid + '\'' +
                ", sipCallId='" + sipCallId + '\'' +
                '}';
    }

    /**
     * Creates a new Call on each call, so changes made to the returned object do not flow back
     * into this event.
     */
    public Call getCall() {
        Call call = new Call();
        call.setCallRecord(callRecord);
        call.setCallType(callType);
        call.setCdrUid(cdrUid);
        call.setConnectedName(connectedName);
        call.setConnectedNumber(connectedNumber);
        call.setNumber(number);
        call.setPbxUser(pbxUser);
        call.setState(state);
        call.setSipCallId(sipCallId);
        call.setUid(uid);

        return call;
    }
}
