/*
 * Gson-mapped description of one call as the server reports it. Integer codes mark its recording
 * status, its direction or connection, whether the party is internal or external, and whether it
 * is a regular or conference call. The is* methods compare those raw integers against the
 * constants, so a code outside the listed values makes every predicate in its group false. equals
 * and hashCode rest only on cdrUid. Two Call objects with the same cdrUid but a different state
 * are therefore equal, which matters for hash-based collections and equals-based lookups.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class Call extends AbstractCall {

	/**
	 * Values of callRecord, tested by isCallNotBeingRecorded, isCallRecorded and
	 * isCallRecordingPaused.
	 */
	public static final int RECORDING_NONE = 0;
	public static final int RECORDING_ACTIVE = 1;
	public static final int RECORDING_PAUSED = 2;

	/**
	 * Values of state. For these codes exactly one of isIncomingCall, isOutgoingCall and
	 * isConnectedCall is true.
	 */
	public static final int STATE_INBOUND = 1;
	public static final int STATE_OUTBOUND = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int PBX_USER_INTERNAL = 0;
	public static final int PBX_USER_EXTERNAL = 1;

	/**
	 * Values of callType; isConferenceCall is true only for 2.
	 */
	public static final int REGULAR_CALL = 1;
	public static final int CONFERENCE_CALL = 2;

	@SerializedName("callrecord") private int callRecord;
	@SerializedName("cdr_uid") private String cdrUid;
	@SerializedName("connectedName") private String connectedName;
	@SerializedName("connectedNum") private String connectedNumber;
	@SerializedName("ctype") private int callType;
	@SerializedName("number") private String number;
	@SerializedName("pbx_user") private int pbxUser;
	/**
	 * Starts as an empty string rather than null, so a payload without sip_call_id leaves it
	 * empty.
	 */
	@SerializedName("sip_call_id") private String sipCallId = "";
	@SerializedName("state") private int state;
	@SerializedName("uid") private String uid;
	/**
	 * Empty by default, like sipCallId, so a payload without confid gives an empty id rather than
	 * null.
	 */
	@SerializedName("confid") private String conferenceId = "";

	public int getCallType() {
		return callType;
	}

	public int getPbxUser() {
		return pbxUser;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	/**
	 * Only code 1 counts as external; any other pbx_user value, including a missing one read as 0,
	 * counts as internal.
	 */
	public boolean isExternalCall() {
		return pbxUser == PBX_USER_EXTERNAL;
	}

	public boolean isConferenceCall() {
		return callType == CONFERENCE_CALL;
	}

	public boolean isIncomingCall() {
		return state == STATE_INBOUND;
	}

	public boolean isOutgoingCall() {
		return state == STATE_OUTBOUND;
	}

	public boolean isConnectedCall() {
		return state == STATE_CONNECTED;
	}

	public boolean isCallNotBeingRecorded() {
		return callRecord == RECORDING_NONE;
	}

	public boolean isCallRecorded() {
		return callRecord == RECORDING_ACTIVE;
	}

	public boolean isCallRecordingPaused() {
		return callRecord == RECORDING_PAUSED;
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

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "Call{" +
				"callRecord=" + callRecord +
				", cdrUid='" + cdrUid + '\'' +
				", connectedName='" + connectedName + '\'' +
				", connectedNumber='" + connectedNumber + '\'' +
				", callType=" + callType +
				", number='" + number + '\'' +
				", pbxUser=" + pbxUser +
				", sipCallId='" + sipCallId + '\'' +
				", state=" + state +
				", uid='" + uid + '\'' +
				", conferenceId='" + conferenceId + '\'' +
				'}';
	}

	/**
	 * Equality uses cdrUid alone, so two calls that both lack a cdrUid compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Call call = (Call) o;
		return cdrUid != null ? cdrUid.equals(call.cdrUid) : call.cdrUid == null;
	}

	/**
	 * Matches equals by hashing cdrUid alone, and gives 0 when it is null.
	 */
	@Override
	public int hashCode() {
		return cdrUid != null ? cdrUid.hashCode() : 0;
	}

}
