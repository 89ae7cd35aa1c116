/*
 * Gson-mapped conference participant event carrying the participant and conference ids, name,
 * number, and mute and talking flags.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ConferenceParticipantEvent extends PwEvent {

	@SerializedName("participant_uid")
	private String participantUid;

	@SerializedName("name")
	private String name;

	@SerializedName("num")
	private String number;

	@SerializedName("uid")
	private String uid;

	@SerializedName("mute")
	private int mute;

	/**
	 * Kept as the raw string; isTalking turns it into a boolean.
	 */
	@SerializedName("talking")
	private String talking;

	public String getTalking() {
		return talking;
	}

	public void setTalking(String talking) {
		this.talking = talking;
	}

	public String getParticipantUid() {
		return participantUid;
	}

	public void setParticipantUid(String participantUid) {
		this.participantUid = participantUid;
	}

	public String getName() {
		return name;
	}

	public int getMute() {
		return mute;
	}

	public void setMute(int mute) {
		this.mute = mute;
	}

	/**
	 * The output leaves out talking, so it does not show whether the participant is speaking.
	 */
	@Override
	public String toString() {
		return "ConferenceParticipantEvent{" +
				"participantUid='" + participantUid + '\'' +
				", name='" + name + '\'' +
				", number='" + number + '\'' +
				", uid='" + uid + '\'' +
				", mute=" + mute +
				'}';
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Only the value 1 means muted; 0, a missing key or any other number gives false.
	 */
	public boolean isMuted() {
		return mute == 1;
	}

	/**
	 * Unlike CallerIdBlockedEvent.isBlocked, this check is case-sensitive, so "ON" gives false,
	 * and so does a null value.
	 */
	public boolean isTalking() {
		return talking != null && talking.equals("on");
	}
}
