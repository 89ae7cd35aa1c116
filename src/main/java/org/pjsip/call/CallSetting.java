/*
 * Holds one call's setting values, with audio count 1 and video count 0 by default; only toString
 * exposes them.
 */
package org.pjsip.call;

/**
 * Media counts and flags a call was made or answered with.
 */
public class CallSetting {

    private int flag;
    private int audioCount = 1;
    private int videoCount;

    @Override
    public String toString() {
        return "CallSetting{" +
                "flag=" + flag +
                ", audioCount=" + audioCount +
                ", videoCount=" + videoCount +
                '}';
    }
}
