/*
 * Gson-mapped caller ID blocking event with an extension and an on/off status string. isBlocked is
 * true only when the status is "on" in any letter case, and false when the status is null. No
 * getter exposes the raw status.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CallerIdBlockedEvent extends PwEvent {

    @SerializedName("extension")
    private String extension;

    @SerializedName("status")
    private String status;

    public boolean isBlocked() {
        // Putting the null check first keeps a missing "status" key from throwing.
        return status != null && status.equalsIgnoreCase("on");
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
