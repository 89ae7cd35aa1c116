/*
 * Gson target for a reply listing extensions, adding the extensions list and two checksum values
 * to the fields inherited from PwResponse. When a key is missing, extensions stays null, checksum
 * stays an empty string and checksum_result stays 0.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExtensionsResponse extends PwResponse {
    @SerializedName("extensions")
    private List<Extension> extensions;

    @SerializedName("checksum")
    private String checksum = "";

    @SerializedName("checksum_result")
    private int checksumResult = 0;

    public ExtensionsResponse() { }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public int getChecksumResult() {
        return checksumResult;
    }

    public void setChecksumResult(int checksumResult) {
        this.checksumResult = checksumResult;
    }
}
