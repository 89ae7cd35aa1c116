/*
 * Gson-mapped call event that declares its own "event" and "type" fields instead of extending
 * PwEvent. The JSON keys come from the SerializedName annotations, so a Java field can be renamed
 * without changing parsing, but changing an annotation changes which key is read. Besides the
 * plain getters and setters, getCall turns the event into a Call model for the rest of the app.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

/**
 * Because this class does not extend PwEvent, code that handles PwEvent values cannot take it, and
 * the PwEvent name constants are not tied to it.
 */
public class CallStartedEvent {
    @SerializedName("callrecord")
    private int callRecord;
    @SerializedName("cdr_uid")
    private String cdrUid;
    @SerializedName("ctype")
    private int callType;
    /**
     * This is a raw int from the payload, and no boolean helper is defined here.
     */
    @SerializedName("incoming")
    private int incoming;
    @SerializedName("number")
    private String number;
    @SerializedName("pbx_user")
    private int pbxUser;
    @SerializedName("state")
    private int state;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("time")
    private long time;
    @SerializedName("uid")
    private String uid;
    @SerializedName("event")
    private String eventName;
    @SerializedName("type")
    private String type;
    /**
     * Unlike the other snake_case keys, these two are camelCase, so the annotation must match the
     * payload exactly.
     */
    @SerializedName("connectedName")
    private String connectedName;
    @SerializedName("connectedNum")
    private String connectedNum;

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

    public String getConnectedNum() {
        return connectedNum;
    }

    public void setConnectedNum(String connectedNum) {
        this.connectedNum = connectedNum;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getIncoming() {
        return incoming;
    }

    public void setIncoming(int incoming) {
        this.incoming = incoming;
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

    public String getSipCallId() {
        return sipCallId;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Builds a fresh Call on every call and copies ten fields into it. The JSON connectedNum field
     * feeds setConnectedNumber. The time, incoming, eventName and type fields are not carried
     * over, so a Call built here lacks them.
     */
    public Call getCall() {
        Call call = new Call();
        call.setCallRecord(callRecord);
        call.setCallType(callType);
        call.setCdrUid(cdrUid);
        call.setConnectedName(connectedName);
        call.setConnectedNumber(connectedNum);
        call.setNumber(number);
        call.setPbxUser(pbxUser);
        call.setState(state);
        call.setSipCallId(sipCallId);
        call.setUid(uid);

        return call;
    }
}
