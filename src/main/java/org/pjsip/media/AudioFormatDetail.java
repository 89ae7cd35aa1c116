/*
 * Holds six int properties of an audio format, each read and written by a plain getter and setter
 * with no validation, defaults of 0 and no relation enforced between them.
 */
package org.pjsip.media;

public class AudioFormatDetail {

    private int clockRate;
    private int channelCount;
    /**
     * Kept as an int exactly as given; no unit conversion is done in this class.
     */
    private int frameTimeuS;
    private int bitsPerSample;
    /**
     * avgBps and maxBps are independent; nothing keeps avgBps at or below maxBps.
     */
    private int avgBps;
    private int maxBps;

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

    public int getFrameTimeuS() {
        return frameTimeuS;
    }

    /**
     * Pairs with getFrameTimeuS despite the different name; code that matches accessors by name,
     * such as JavaBeans introspection, will treat frameTimeuS as read-only.
     */
    public void setFrameTimeMicros(int frameTimeuS) {
        this.frameTimeuS = frameTimeuS;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public int getAvgBps() {
        return avgBps;
    }

    public void setAvgBps(int avgBps) {
        this.avgBps = avgBps;
    }

    public int getMaxBps() {
        return maxBps;
    }

    public void setMaxBps(int maxBps) {
        this.maxBps = maxBps;
    }

    @Override
    public String toString() {
        return "AudioFormatDetail{" +
                "clockRate=" + clockRate +
                ", channelCount=" + channelCount +
                ", frameTimeuS=" + frameTimeuS +
                ", bitsPerSample=" + bitsPerSample +
                ", avgBps=" + avgBps +
                ", maxBps=" + maxBps +
                '}';
    }
}
