/*
 * Gson fills the extension number and the raw status text from the event's JSON, and isEnabled
 * turns that text into a flag.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * Reports the call forwarding status ("on"/"off") of one extension.
 */
public class CallForwardingEvent extends PwEvent {

    @SerializedName("extension")
    private String extension;

    @SerializedName("status")
    private String status;

    public String getExtension() {
        return extension;
    }

    /**
     * Case is ignored, and anything else, null included, means off: "ON" gives true, while "off"
     * or a missing key gives false.
     */
    public boolean isEnabled() {
        return status != null && status.equalsIgnoreCase("on");
    }
}
