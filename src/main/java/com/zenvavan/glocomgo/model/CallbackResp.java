/*
 * Holds a success flag, false until set, and a message, null until set.
 */
package com.zenvavan.glocomgo.model;

/**
 * Result of a callback request, posted on the EventBus.
 */
public class CallbackResp {
    private boolean success;
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
