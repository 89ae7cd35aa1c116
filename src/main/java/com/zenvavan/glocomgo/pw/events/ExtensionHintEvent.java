/*
 * Gson-mapped event carrying an extension and an integer hint value; the type and event name come
 * from PwEvent.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ExtensionHintEvent extends PwEvent {
    @SerializedName("extension")
    private String extension;

    /**
     * This is kept as a raw int, and its meaning is not worked out in this class.
     */
    @SerializedName("hint")
    private int hint;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    @Override
    public String toString() {
        return "ExtensionHintEvent{" +
                "extension='" + extension + '\'' +
                ", hint=" + hint +
                '}';
    }
}
