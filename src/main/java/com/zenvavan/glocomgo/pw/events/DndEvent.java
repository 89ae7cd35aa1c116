/*
 * Gson fills the extension and the status text, and isDndOn reduces the text to a flag.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * Reports the DND status ("on"/"off") of one extension.
 */
public class DndEvent extends PwEvent {

    @SerializedName("extension")
    private String extension;

    @SerializedName("status")
    private String status;

    public String getExtension() {
        return extension;
    }

    /**
     * Matches "on" without regard to case; null or any other text means off.
     */
    public boolean isDndOn() {
        return status != null && status.equalsIgnoreCase("on");
    }
}
