/*
 * Gson fills the uid, name, number and dynamic_conf flag from the event's JSON, and the getters
 * return them unchanged.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * A conference has started on the server.
 */
public class ConferenceStartedEvent extends PwEvent {

    @SerializedName("uid")
    private String uid;

    /**
     * An int that stays 0 when the key is missing, because Gson keeps the default value of an
     * absent primitive.
     */
    @SerializedName("dynamic_conf")
    private int dynamicConf;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    public String getUid() {
        return uid;
    }

    public int getDynamicConf() {
        return dynamicConf;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
