/*
 * Holds the state of two connections, "pw" and "sip", plus a caller-ID-blocked flag, and pushes
 * every change to java.util.Observable observers. Each mutator writes its fields and then calls
 * setChanged() before notifyObservers(), so observers read a finished state through the getters.
 * For each link, setXConnecting clears the connected flag and error, and setXStatus ends the
 * connecting phase and stores the result. pwInitDone is cleared by both pw mutators, so
 * setPwInitDone must come after setPwStatus or setPwConnected for observers to see it true.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

public class ConnectionStatus extends Observable {

    /**
     * All flags start false, so a new instance reports both links as neither connected nor
     * connecting.
     */
    private boolean pwConnected, pwConnecting, sipConnected, sipConnecting, callerIdBlocked;
    /**
     * The connecting and connected mutators store -1 here together with an empty message; before
     * any call these are 0 and the messages are null.
     */
    private int pwErrorCode, sipErrorCode;
    private String pwErrorMessage;
    private String sipErrorMessage;
    private boolean pwInitDone;

    /**
     * Always ends the connecting phase, whatever the outcome, and resets pwInitDone, so every
     * status report needs a fresh setPwInitDone to mark init again.
     */
    public void setPwStatus(boolean connected, int errorCode, String errorMessage) {
        this.pwConnecting = false;
        this.pwConnected = connected;
        pwInitDone = false;
        this.pwErrorCode = errorCode;
        this.pwErrorMessage = errorMessage;

        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards, so this pair must stay in this order.
        setChanged();
        notifyObservers();
    }

    public void setSipStatus(boolean connected, int errorCode, String errorMessage) {
        this.sipConnecting = false;
        this.sipConnected = connected;
        this.sipErrorCode = errorCode;
        this.sipErrorMessage = errorMessage;

        setChanged();
        notifyObservers();
    }

    /**
     * The only place pwInitDone becomes true.
     */
    public void setPwInitDone() {
        this.pwInitDone = true;
        setChangedAndNotifyObservers();
    }

    public boolean isPwInitDone() {
        return pwInitDone;
    }

    public boolean isPwConnecting() {
        return pwConnecting;
    }

    /**
     * Starts a new pw attempt by wiping the previous result, so observers never see a stale
     * connected flag or error during the attempt.
     */
    public void setPwConnecting() {
        pwConnecting = true;
        pwConnected = false;
        pwInitDone = false;
        pwErrorCode = -1;
        pwErrorMessage = "";
        setChanged();
        notifyObservers();
    }

    /**
     * Success shorthand: it stores the same -1 and empty message that setPwConnecting writes.
     */
    public void setPwConnected() {
        setPwStatus(true, -1, "");
    }

    public void setSipConnected() {
        setSipStatus(true, -1, "");
    }

    public boolean isSipConnecting() {
        return sipConnecting;
    }

    public void setSipConnecting() {
        sipConnecting = true;
        sipConnected = false;
        sipErrorCode = -1;
        sipErrorMessage = "";
        setChangedAndNotifyObservers();
    }

    public boolean isPwConnected() {
        return pwConnected;
    }

    public int getPwErrorCode() {
        return pwErrorCode;
    }

    public String getPwErrorMessage() {
        return pwErrorMessage;
    }

    public boolean isSipConnected() {
        return sipConnected;
    }

    public int getSipErrorCode() {
        return sipErrorCode;
    }

    public String getSipErrorMessage() {
        return sipErrorMessage;
    }

    public boolean isCallerIdBlocked() {
        return callerIdBlocked;
    }

    public void setCallerIdBlocked(boolean callerIdBlocked) {
        this.callerIdBlocked = callerIdBlocked;
        setChanged();
        notifyObservers();
    }

    /**
     * Public so callers can ping observers without changing a field, such as after editing state
     * through another path.
     */
    public void setChangedAndNotifyObservers() {
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString() {
        return "ConnectionStatus{" +
                "pwConnected=" + pwConnected +
                ", pwConnecting=" + pwConnecting +
                ", pwErrorCode=" + pwErrorCode +
                ", pwErrorMessage='" + pwErrorMessage + '\'' +
                ", sipConnected=" + sipConnected +
                ", sipConnecting=" + sipConnecting +
                ", sipErrorCode=" + sipErrorCode +
                ", sipErrorMessage='" + sipErrorMessage + '\'' +
                "} " + super.toString();
    }
}
