/*
 * Gson-mapped voicemail waiting event giving an extension, read from "ext", and its new and old
 * message counts.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class VmWaitingEvent extends PwEvent {

    @SerializedName("ext")
    private String extension;

    /**
     * The JSON keys are "new" and "old". A missing key leaves the count at 0, so 0 cannot tell an
     * empty mailbox from an absent field.
     */
    @SerializedName("new")
    private int newMessages;

    @SerializedName("old")
    private int oldMessages;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    public int getOldMessages() {
        return oldMessages;
    }

    public void setOldMessages(int oldMessages) {
        this.oldMessages = oldMessages;
    }

    @Override
    public String toString() {
        // PwEvent does not override toString, so super.toString() appends Object's class-name and
        // hash form rather than the type and event name.
        return "VmWaitingEvent{" +
                "extension='" + extension + '\'' +
                ", newMessages=" + newMessages +
                ", oldMessages=" + oldMessages +
                "} " + super.toString();
    }
}
