/*
 * Gson fills one status update of a background server request. It holds the action the update
 * belongs to, the conference and called numbers, the numeric state with its text, and the request
 * type.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.pw.events.PwEvent;
import com.google.gson.annotations.SerializedName;

/**
 * Progress of a request the server carries out in the background ("add_into_call", "start_conf",
 * "call"). State 4 means completed, 5 failed.
 */
public class AsyncRequestStatus extends PwEvent {

    @SerializedName("action")
    private String action;

    @SerializedName("conf_number")
    private String conferenceNumber;

    @SerializedName("number")
    private String number;

    /**
     * A primitive, so it is 0 when the key is absent, which is neither the completed nor the
     * failed value.
     */
    @SerializedName("state")
    private int state;

    @SerializedName("state_text")
    private String stateText;

    @SerializedName("request_type")
    private int requestType;

    /**
     * Delegates to the event name kept by PwEvent, so both getters return the same value.
     */
    public String getEvent() {
        return getEventName();
    }

    public String getAction() {
        return action;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Lists the parsed fields for logging, leaving out the event name.
     */
    @Override
    public String toString() {
        return "AsyncRequestStatus{action='" + action + "', conferenceNumber='" + conferenceNumber
                + "', number='" + number + "', state=" + state + ", stateText='" + stateText
                + "', requestType=" + requestType + "}";
    }
}
