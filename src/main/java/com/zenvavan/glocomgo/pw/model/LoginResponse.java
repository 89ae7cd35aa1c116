/*
 * Gson target for the login reply, holding account and server details on top of PwResponse's
 * fields. A missing key leaves its string field null, with two exceptions: tenantCode starts as an
 * empty string, and the getter for pbxwareVersion turns null into an empty string. A missing
 * protocol_version reads as 0.0.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends PwResponse {
    @SerializedName("editions")
    private String editions;

    @SerializedName("extension")
    private String extension;

    @SerializedName("license")
    private String license;

    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    @SerializedName("pin")
    private String pin;

    @SerializedName("protocol_version")
    private double protocolVersion;

    @SerializedName("secret")
    private String secret;

    @SerializedName("tenant_code")
    private String tenantCode = "";

    public String getEditions() {
        return editions;
    }

    public void setEditions(String editions) {
        this.editions = editions;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * Callers get "" instead of null, so string operations on the version need no null check.
     */
    public String getPbxwareVersion() {
        return pbxwareVersion == null ? "" : pbxwareVersion;
    }

    public void setPbxwareVersion(String pbxwareVersion) {
        this.pbxwareVersion = pbxwareVersion;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public double getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(double protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    /**
     * Prints the raw pbxwareVersion field rather than the getter's value, so a missing version
     * shows as null here.
     */
    @Override
    public String toString() {
        return "LoginResponse{" +
                "editions='" + editions + '\'' +
                ", extension='" + extension + '\'' +
                ", license='" + license + '\'' +
                ", pbxwareVersion='" + pbxwareVersion + '\'' +
                ", pin='" + pin + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", secret='" + secret + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                '}';
    }
}
