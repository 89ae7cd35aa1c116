/*
 * Gson fills all four fields. setCode is the only writer apart from Gson, so a response built
 * without a server reply carries just a code, with link, version and change log left null.
 */
package com.zenvavan.glocomgo.service;

import com.google.gson.annotations.SerializedName;

/**
 * Result of an update check. Code 0 means a new version is available at link; 999 marks a failed
 * check.
 */
public class CheckUpdateResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("link")
    private String link;

    @SerializedName("version")
    private String version;

    @SerializedName("changelog")
    private String changeLog;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getLink() {
        return link;
    }

    public String getVersion() {
        return version;
    }

    public String getChangeLog() {
        return changeLog;
    }
}
