/*
 * Base class whose "type" and "event" fields Gson fills on every subclass instance. Its String
 * constants are the event names that getEventName is compared against.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * Base for PW events, holds the event name and type.
 */
public class PwEvent {
	public static final String VM = "event_voicemail_message_waiting";
	public static final String CONF_STARTED = "event_conf_started";
	public static final String CONF_FINISHED = "event_conf_finished";
	public static final String CONF_TALKING = "event_conf_talking";
	public static final String CONF_MUTE = "event_conf_mute";
	public static final String CONF_LEAVE = "event_conf_leave";
	public static final String CONF_JOINED = "event_conf_join";
	public static final String DND = "event_dnd";
	public static final String AVATAR_CHANGED = "event_avatar_changed";
	public static final String ASYNC_REQ_STATUS = "event_async_req_status";
	public static final String CALLER_ID_BLOCKED = "event_block_callerid";
	public static final String CALL_UPDATED = "event_call_updated";
	public static final String CALL_FORWARDING = "event_call_forwarding";
    /**
     * These hold the same strings as CONF_STARTED and CONF_FINISHED, so either name matches the
     * same event.
     */
    public static final String CONFERENCE_STARTED = "event_conf_started";
    public static final String CONFERENCE_FINISHED = "event_conf_finished";
	/**
	 * Unlike the other constants, this value has no "event_" prefix.
	 */
	public static final String EXTENSION_HINT = "extension_hint";
	@SerializedName("type")
	private String type;

	@SerializedName("event")
	private String eventName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
}
