/*
 * Describes one conference port as a mutable value object: its slot id, name, MediaFormat, audio
 * layout numbers, two float level adjustments, an int array of listeners, and a pjsuaResultCode.
 * All setters store their argument as given and never cross-check one field against another.
 * toString prints the listener array's contents rather than its identity, so logs show the actual
 * ids.
 */
package org.pjsip.media;

import java.util.Arrays;

public class ConfPortInfo {

    /**
     * Zero is both the default and a valid-looking id, so an unfilled object cannot be told apart
     * by slotId alone.
     */
    private int slotId;
    private String name;
    private MediaFormat format;
    private int clockRate;
    private int channelCount;
    private int samplesPerFrame;
    private int bitsPerSample;
    /**
     * Floats, unlike the int audio fields; nothing here limits their range or ties tx to rx.
     */
    private float txLevelAdjust;
    private float rxLevelAdjust;
    /**
     * Null until set. The getter and setter share the same array instance, so writing into the
     * returned array changes this object, and changes the caller makes after setListeners show up
     * here too.
     */
    private int[] listeners;
    /**
     * Stays 0 unless set, so a caller that never records a result code is read as 0.
     */
    private int pjsuaResultCode;

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public void setFormat(MediaFormat format) {
        this.format = format;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public void setSamplesPerFrame(int samplesPerFrame) {
        this.samplesPerFrame = samplesPerFrame;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public float getTxLevelAdjust() {
        return txLevelAdjust;
    }

    public void setTxLevelAdjust(float txLevelAdjust) {
        this.txLevelAdjust = txLevelAdjust;
    }

    public float getRxLevelAdjust() {
        return rxLevelAdjust;
    }

    public void setRxLevelAdjust(float rxLevelAdjust) {
        this.rxLevelAdjust = rxLevelAdjust;
    }

    public int[] getListeners() {
        return listeners;
    }

    public void setListeners(int[] listeners) {
        this.listeners = listeners;
    }

    public int getPjsuaResultCode() {
        return pjsuaResultCode;
    }

    public void setPjsuaResultCode(int pjsuaResultCode) {
        this.pjsuaResultCode = pjsuaResultCode;
    }

    @Override
    public String toString() {
        // Arrays.toString prints listeners {1, 3} as [1, 3], and a null array as null; the format
        // prints through MediaFormat's own toString.
        return "ConfPortInfo{" +
                "slotId=" + slotId +
                ", name='" + name + '\'' +
                ", format=" + format +
                ", clockRate=" + clockRate +
                ", channelCount=" + channelCount +
                ", samplesPerFrame=" + samplesPerFrame +
                ", bitsPerSample=" + bitsPerSample +
                ", txLevelAdjust=" + txLevelAdjust +
                ", rxLevelAdjust=" + rxLevelAdjust +
                ", listeners=" + Arrays.toString(listeners) +
                ", pjsuaResultCode=" + pjsuaResultCode +
                '}';
    }
}
