/*
 * Gson maps the reply fields shared by all replies into this base class, and the typed replies
 * extend it. isSuccessful counts only 1 as success, so a reply with no "success" field keeps the
 * default 0 and reads as a failure.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every server reply: "success" is 1 or 0, with "error_code" and "message" on failure.
 */
public class PwResponse {

    @SerializedName("success")
    private int success;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String errorMessage;

    public boolean isSuccessful() {
        return success == 1;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // The runtime class's simple name labels the output, so each subclass prints as itself,
        // followed by these three fields.
        return getClass().getSimpleName() + "{success=" + success + ", errorCode=" + errorCode
                + ", errorMessage='" + errorMessage + "'}";
    }
}
