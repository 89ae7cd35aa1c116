/*
 * Gson parses the "conferences" array directly into Conference objects.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to "cmd_meetme_list": the static conferences.
 */
public class MeetmeList extends PwResponse {

    /**
     * Stays empty when the reply has no "conferences" key.
     */
    @SerializedName("conferences")
    private ArrayList<Conference> conferences = new ArrayList<>();

    public ArrayList<Conference> getConferences() {
        return conferences;
    }
}
