/*
 * Models a conference as the server describes it and keeps its participant list current as events
 * arrive. A Conference comes either from Gson parsing the calls payload or from createFromEvent
 * using a start event. joinParticipant and leaveParticipant then change the list, while the mute
 * and talk setters update flags by uid. Participants are matched two ways: by cid in
 * joinParticipant, hasParticipant and getParticipantByNumber, and by uid through
 * Participant.equals and the mute/talk setters. getUid falls back to the number, so a conference
 * without a uid is keyed by its number.
 */
package com.zenvavan.glocomgo.pw.model;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceStartedEvent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Conference extends AbstractCall {
	public static final String TAG = Conference.class.getSimpleName();

	/**
	 * Values of dynamicConf; createFromEvent replaces the name with a localized label when the
	 * value is 1.
	 */
	public static final int CONFERENCE_STATIC = 0;
	public static final int CONFERENCE_DYNAMIC = 1;

	@SerializedName("dynamic_conf") private int dynamicConf;
	@SerializedName("name") private String name;
	@SerializedName("number") private String number;
	@SerializedName("uid") private String uid;
	@SerializedName("participants") private ArrayList<Participant> participants = new ArrayList<>();

	public static Conference createFromEvent(ConferenceStartedEvent conferenceStartedEvent) {
		Conference conference = new Conference();
		conference.setUid(conferenceStartedEvent.getUid());
		conference.setDynamicConf(conferenceStartedEvent.getDynamicConf());
		conference.setName(conferenceStartedEvent.getName());
		conference.setNumber(conferenceStartedEvent.getNumber());

		// A dynamic conference's server name is overwritten with the dynamic_conference string
		// resource; this reads App.app, so the application object must already be set.
		if (conferenceStartedEvent.getDynamicConf() == CONFERENCE_DYNAMIC)
			conference.setName(App.app.getBaseContext().getString(R.string.dynamic_conference));
		return conference;
	}

	public int getDynamicConf() {
		return dynamicConf;
	}

	public void setDynamicConf(int dynamicConf) {
		this.dynamicConf = dynamicConf;
	}

	public String getName() {
		return name;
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
		// Copies number into uid when uid is null or empty. After the first call uid stays fixed
		// even if number later changes, and until then toString prints uid as null.
		if (TextUtils.isEmpty(uid)) {
			uid = number;
		}
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public ArrayList<Participant> getParticipants() {
		return participants;
	}

	public void setParticipants(ArrayList<Participant> participants) {
		this.participants = participants;
	}

	@Override
	public String toString() {
		return "Conference{" +
				"dynamicConf=" + dynamicConf +
				", name='" + name + '\'' +
				", number='" + number + '\'' +
				", uid='" + uid + '\'' +
				", participants=" + participants +
				'}';
	}

	/**
	 * Works in two passes. First, an entry with the same cid is marked status 4 "Completed" and
	 * takes the incoming uid, and nothing is added. Otherwise uid equality decides: an unknown uid
	 * is appended, and a known uid marks the existing entry Completed.
	 */
	public void joinParticipant(Participant participant) {
		for (Participant p : participants) {
			if (p.getCid().equals(participant.getCid())) {
				p.setStatus(4);
				p.setStatusText("Completed");
				p.setUid(participant.getUid());
				Logger.w(TAG, participant + " is already in conf");
				return;
			}
		}

		if (!participants.contains(participant))
			participants.add(participant);
		else {
			// indexOf relies on uid-based equals, so this finds the entry sharing the incoming uid
			// even though its cid differed.
			participants.get(participants.indexOf(participant)).setStatus(4);
			participants.get(participants.indexOf(participant)).setStatusText("Completed");
			Logger.w(TAG, participant + " is already in conf");
		}
	}

	/**
	 * Removal matches by uid only, so an entry with the same cid but another uid stays and a
	 * warning is logged.
	 */
	public void leaveParticipant(Participant participant) {
		if (participants.contains(participant))
			participants.remove(participant);
		else
			Logger.w(TAG, participant + " is not in conf");
	}

	/**
	 * Compares each stored cid to number and returns false for an empty list.
	 */
	public boolean hasParticipant(String number) {
		for (Participant participant :participants) {
			if (participant.getCid().equals(number))
				return true;
		}
		return false;
	}

	/**
	 * Updates every participant whose uid matches, not just the first one found. Participants with
	 * a null or empty uid are skipped, as in setParticipantTalking.
	 */
	public void setParticipantMuted(String uid, boolean isMuted) {
		for (Participant p : participants) {
			if (!TextUtils.isEmpty(p.getUid()) && p.getUid().equals(uid)) {
				p.setMuted(isMuted ? Participant.MUTED : Participant.MUTED_NONE);
			}
		}
	}

	/**
	 * Maps the boolean onto the on/off strings that Participant.isTalking compares against.
	 */
	public void setParticipantTalking(String uid, boolean isTalking) {
		for (Participant p : participants) {
			if (!TextUtils.isEmpty(p.getUid()) && p.getUid().equals(uid)) {
				p.setTalking(isTalking ? Participant.TALKING : Participant.SILENT);
			}
		}
	}

	/**
	 * Uses the same cid rule as hasParticipant and returns the first match, or null when none
	 * matches.
	 */
	public Participant getParticipantByNumber(String number) {
		for (Participant participant :participants) {
			if (participant.getCid().equals(number))
				return participant;
		}
		return null;
	}

	/**
	 * One conference member. equals and hashCode depend only on uid. status and statusText have no
	 * JSON mapping and are set locally by Conference.joinParticipant.
	 */
	public static class Participant {

		/**
		 * Values of talking. isTalking is true only for "on", so null or any other string reads as
		 * silent.
		 */
		public static final String TALKING = "on";
		public static final String SILENT = "off";

		public static final int MUTED_NONE = 0;
		public static final int MUTED = 1;

		/**
		 * Defaults to an empty string, so cid lookups in Conference still work when the key is
		 * absent.
		 */
		@SerializedName("cid") private String cid = "";
		@SerializedName("cid_name") private String cidName;
		@SerializedName("muted") private int muted;
		@SerializedName("uid") private String uid;
		@SerializedName("talking") private String talking;

		private int status;
		private String statusText;

		/**
		 * Equality uses uid alone, and two participants whose uids are both null are equal. List
		 * contains, indexOf and remove in Conference depend on this.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Participant that = (Participant) o;

			return uid != null ? uid.equals(that.uid) : that.uid == null;

		}

		@Override
		public int hashCode() {
			return uid != null ? uid.hashCode() : 0;
		}

		/**
		 * Copies the event's number into cid, its name into cidName, and its participant uid, mute
		 * and talking values directly.
		 */
		public static Participant createFromEvent(ConferenceParticipantEvent conferenceParticipantEvent) {
			Participant participant = new Participant();
			participant.setCid(conferenceParticipantEvent.getNumber());
			participant.setCidName(conferenceParticipantEvent.getName());
			participant.setUid(conferenceParticipantEvent.getParticipantUid());
			participant.setMuted(conferenceParticipantEvent.getMute());
			participant.setTalking(conferenceParticipantEvent.getTalking());
			return participant;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getStatusText() {
			return statusText;
		}

		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}

		public String getTalking() {
			return talking;
		}

		public void setTalking(String talking) {
			this.talking = talking;
		}

		public boolean isMuted() {
			return muted == MUTED;
		}

		public boolean isTalking() {
			return (talking != null && talking.equals(TALKING));
		}

		public String getCid() {
			return cid;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		public String getCidName() {
			return cidName;
		}

		public void setCidName(String cidName) {
			this.cidName = cidName;
		}

		public void setMuted(int muted) {
			this.muted = muted;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		@Override
		public String toString() {
			return "Participant{" +
					"cid='" + cid + '\'' +
					", cidName='" + cidName + '\'' +
					", muted=" + muted +
					", uid='" + uid + '\'' +
					'}';
		}
	}
}
