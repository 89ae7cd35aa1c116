/*
 * Adds the license, server version and API version strings to the common reply fields. Gson fills
 * them, and each stays null when the reply leaves its key out.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "sys_info".
 */
public class SysInfo extends PwResponse {

    @SerializedName("license")
    private String license;

    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    @SerializedName("api_version")
    private String apiVersion;

    public String getLicense() {
        return license;
    }

    public String getPbxwareVersion() {
        return pbxwareVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
