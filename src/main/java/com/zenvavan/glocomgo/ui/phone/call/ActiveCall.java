/*
 * Holds the changeable display state of one call row: call id, hold flag, name, number and avatar,
 * read and written through plain getters and setters.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import com.zenvavan.glocomgo.R;

/**
 * One row of the active-calls list. The avatar is a drawable resource id (Integer) or a Glide
 * model; it stays the profile placeholder when no avatar is set.
 */
public class ActiveCall {
    /**
     * -1 until a real call id is set.
     */
    private int callId = -1;
    private boolean onHold;
    /**
     * Name and number start empty rather than null, so they can be put into text views directly.
     */
    private String name = "";
    private String number = "";
    private Object avatar = R.drawable.ic_profile;

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getAvatar() {
        return avatar;
    }

    public void setAvatar(Object avatar) {
        this.avatar = avatar;
    }
}
