package org.pjsip;

/**
 * Holder for one presence element. id and note stay null unless set, and no setter checks the int
 * codes for activity or element type.
 */
public class RpidElement {

    // id attribute is used along with the 'rpid_activity' to explain what
    //exactly the person is performing. The 'id' attribute is optional
    private String id;
    //Activity
    private int rpidActivity;
    //element type,	Hold details about the instant presence element (whether it
    //holds Person, tuple, or Note element).
    private int rpidElementType;
    //Note
    private String note;

    public int getRpidElementType() {
        return rpidElementType;
    }

    public void setRpidElementType(int rpidElementType) {
        this.rpidElementType = rpidElementType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRpidActivity() {
        return rpidActivity;
    }

    public void setRpidActivity(int rpidActivity) {
        this.rpidActivity = rpidActivity;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
