/*
 * Holds Opus encoder settings as a mutable bean whose instance initializer fills in defaults on
 * every construction, so each new object starts at a 16000 Hz sample rate, 2 channels, a 32000 bit
 * rate and constant bit rate on. Setters store values unchecked, and toString lists all seven
 * fields for logging.
 */
package org.pjsip.media;

/**
 * <pre>
 * Representation of opus codec config.
 * In PJSIP, opus codec config is defined as pjmedia_codec_opus_config
 * </pre>
 */
public class OpusCodecConfig {

    private int sampleRate;
    private int channelCount;
    /**
     * Target bit rate; it starts at 32000, twice the 16000 of initialBitrate, and nothing here
     * checks that one bounds the other.
     */
    private int bitRate;

    // set packet loss percentage.
    private int packetLoss;

    // set the computational complexity of the compressor.
    private int complexity;

    // set CBR/VBR (true=CBR, false=VBR).
    private boolean constantBitRate;

    // This specifies the initial bitrate to apply.
    private int initialBitrate;

    {
        // defaults
        this.sampleRate = 16000;
        // The initializer runs for every instance, so a caller that wants mono must call
        // setChannelCount(1) afterwards, and changing a default here changes it for all new
        // objects.
        this.channelCount = 2;
        this.bitRate = 32000;
        this.packetLoss = 1;
        this.complexity = 5;
        this.constantBitRate = true;
        this.initialBitrate = 16000;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getComplexity() {
        return complexity;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    /**
     * Returns true for constant bit rate and false for variable, matching the default of true set
     * in the initializer.
     */
    public boolean getConstantBitRate() {
        return constantBitRate;
    }

    public void setConstantBitRate(boolean constantBitRate) {
        this.constantBitRate = constantBitRate;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getInitialBitrate() {
        return initialBitrate;
    }

    public void setInitialBitrate(int initialBitrate) {
        this.initialBitrate = initialBitrate;
    }

    @Override
    public String toString() {
        return "OpusCodecConfig{" +
                "sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", bitRate=" + bitRate +
                ", packetLoss=" + packetLoss +
                ", complexity=" + complexity +
                ", constantBitRate=" + constantBitRate +
                ", initialBitrate=" + initialBitrate +
                '}';
    }


}
