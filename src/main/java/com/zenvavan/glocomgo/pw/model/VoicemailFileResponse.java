/*
 * Gson fills content, file name and folder from the reply, and each is null when its key is
 * missing. The folder stays the reply's string, unlike the integer folder that Voicemail stores
 * locally.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the voicemail file commands; "cmd_vm_get_file" carries the audio as base64.
 */
public class VoicemailFileResponse extends PwResponse {

    @SerializedName("content")
    private String content;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("folder")
    private String folder;

    public String getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }
}
