/*
 * Holds a snapshot of one SIP account's registration and presence state in plain fields with
 * getters and setters. The constructor marks numeric values that have not been filled as -1. The
 * toString method prints all eleven fields for logging.
 */
package org.pjsip;

public class AccountInfo {
    private String accountUri; // the account SIP URL
    private boolean hasRegistration; // automatic registration
    private int id; // account ID
    private boolean isDefault;
    private String onlineStatusText; // the online status text
    // if this field is true then the application can let user to send/receive IM messages from/to this account
    private boolean onlineStatus; // the account presence status
    /**
     * These two codes start at -1, so a value of 0 set later can be told apart from one that was
     * never set.
     */
    private int lastRegistrationErrorCode;
    private int pjsuaResultCode;
    /**
     * Starts at -1 in the constructor; a real expiry set later replaces it.
     */
    private int expires;
    private int statusCode;
    private String statusText;

    /**
     * Sets id, expires, statusCode, lastRegistrationErrorCode and pjsuaResultCode to -1. The
     * booleans stay false and the strings stay null.
     */
    public AccountInfo() {
        this.id = -1;
        this.expires = -1;
        this.statusCode = -1;
        this.lastRegistrationErrorCode = -1;
        this.pjsuaResultCode = -1;
    }

    public int getLastRegistrationErrorCode() {
        return lastRegistrationErrorCode;
    }

    public void setLastRegistrationErrorCode(int lastRegistrationErrorCode) {
        this.lastRegistrationErrorCode = lastRegistrationErrorCode;
    }

    public int getPjsuaResultCode() {
        return pjsuaResultCode;
    }

    public void setPjsuaResultCode(int pjsuaResultCode) {
        this.pjsuaResultCode = pjsuaResultCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The getter is named isDefault and the setter setDefault, so bean-style tools see a property
     * named "default".
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getAccountUri() {
        return accountUri;
    }

    public void setAccountUri(String accountUri) {
        this.accountUri = accountUri;
    }

    /**
     * Named isHasRegistration because the field is hasRegistration.
     */
    public boolean isHasRegistration() {
        return hasRegistration;
    }

    public void setHasRegistration(boolean hasRegistration) {
        this.hasRegistration = hasRegistration;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getOnlineStatusText() {
        return onlineStatusText;
    }

    public void setOnlineStatusText(String onlineStatusText) {
        this.onlineStatusText = onlineStatusText;
    }

    @Override
    public String
    toString() {
        // String fields are wrapped in single quotes, and null prints as 'null'. A fresh object
        // gives AccountInfo{id=-1, isDefault=false, accountUri='null', hasRegistration=false,
        // expires=-1, statusCode=-1, ...}.
        return "AccountInfo{" +
                "id=" + id +
                ", isDefault=" + isDefault +
                ", accountUri='" + accountUri + '\'' +
                ", hasRegistration=" + hasRegistration +
                ", expires=" + expires +
                ", statusCode=" + statusCode +
                ", lastRegistrationErrorCode=" + lastRegistrationErrorCode +
                ", statusText='" + statusText + '\'' +
                ", onlineStatus=" + onlineStatus +
                ", onlineStatusText='" + onlineStatusText + '\'' +
                ", pjsuaResultCode=" + pjsuaResultCode +
                '}';
    }
}
