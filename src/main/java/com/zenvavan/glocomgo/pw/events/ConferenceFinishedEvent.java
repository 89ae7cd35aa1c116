/*
 * Carries only the uid of the ended conference, which Gson reads from the "uid" key; it is null
 * when the key is missing.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * A conference has ended on the server.
 */
public class ConferenceFinishedEvent extends PwEvent {

    @SerializedName("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
