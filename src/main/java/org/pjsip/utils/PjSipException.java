/*
 * Checked exception that keeps a pjsua status code beside its message, so callers can branch on
 * getCode.
 */
package org.pjsip.utils;

/**
 * Error of the pjsua stack, carrying its status code (for example 171140 when the INVITE session is
 * already gone).
 */
public class PjSipException extends Exception {

    private int code;

    public PjSipException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
