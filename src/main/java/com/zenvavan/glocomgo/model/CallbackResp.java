package com.zenvavan.glocomgo.model;

/**
 * Result of a callback request, posted on the EventBus.
 */
public class CallbackResp {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
