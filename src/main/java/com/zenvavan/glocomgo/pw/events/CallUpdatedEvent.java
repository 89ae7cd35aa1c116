/*
 * Gson-mapped call-update event that, like CallStartedEvent, stands alone rather than extending
 * PwEvent and declares its own "event" and "type" fields. It also carries a conference id from
 * "confid". It has no Call conversion. connectedName and connectedNum have getters only, so after
 * construction they are filled only by deserialization.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CallUpdatedEvent {
    @SerializedName("callrecord")
    private int callRecord;
    @SerializedName("cdr_uid")
    private String cdrUid;
    /**
     * Stored as a String even though the key is a bare id, so comparisons must be string
     * comparisons.
     */
    @SerializedName("confid")
    private String confId;
    @SerializedName("ctype")
    private int callType;
    @SerializedName("event")
    private String eventName;
    @SerializedName("incoming")
    private int incoming;
    @SerializedName("number")
    private String number;
    @SerializedName("pbx_user")
    private int pbxUser;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("state")
    private int state;
    @SerializedName("time")
    private long time;
    @SerializedName("type")
    private String type;
    @SerializedName("uid")
    private String uid;
    @SerializedName("connectedName")
    private String connectedName;
    @SerializedName("connectedNum")
    private String connectedNum;

    /**
     * Only the exact value 1 counts as incoming. For example, 0 gives false, and so does 2 or a
     * missing key, which defaults to 0.
     */
    public boolean isIncoming() {
        return incoming == 1;
    }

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

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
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

    /**
     * Returns the raw value, which can differ from what isIncoming reports for any value other
     * than 0 or 1.
     */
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

    @Override
    public String toString() {
        // Includes every declared field, including connectedName and connectedNum, which have no
        // setters.
        return "CallUpdatedEvent{" +
                "callRecord=" + callRecord +
                ", cdrUid='" + cdrUid + '\'' +
                ", confId='" + confId + '\'' +
                ", callType=" + callType +
                ", eventName='" + eventName + '\'' +
                ", incoming=" + incoming +
                ", number='" + number + '\'' +
                ", pbxUser=" + pbxUser +
                ", sipCallId='" + sipCallId + '\'' +
                ", state=" + state +
                ", time=" + time +
                ", type='" + type + '\'' +
                ", uid='" + uid + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", connectedNum='" + connectedNum + '\'' +
                '}';
    }

    /**
     * No setter exists, so this is null unless the payload held "connectedName".
     */
    public String getConnectedName() {
        return connectedName;
    }

    public String getConnectedNum() {
        return connectedNum;
    }
}
