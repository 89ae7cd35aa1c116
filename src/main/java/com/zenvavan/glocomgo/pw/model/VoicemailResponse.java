/*
 * Gson fills the "new" and "old" arrays as lists of Voicemail. Both lists start empty, and Gson
 * keeps that initial value when a key is absent, so a missing folder gives an empty list.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to "cmd_vm_list": the voicemails of the "new" and "old" folders.
 */
public class VoicemailResponse extends PwResponse {

    @SerializedName("new")
    private List<Voicemail> newVm = new ArrayList<>();

    @SerializedName("old")
    private List<Voicemail> old = new ArrayList<>();

    public List<Voicemail> getNewVm() {
        return newVm;
    }

    public List<Voicemail> getOld() {
        return old;
    }
}
