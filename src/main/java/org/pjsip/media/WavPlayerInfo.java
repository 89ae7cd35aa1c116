package org.pjsip.media;

/**
 * WavPlayerInfo used as return when playing a wav file using pjsua lib.
 */
public class WavPlayerInfo {

    // Format ID (pjmedia_format_id)
    private int formatId;

    // Size of sample (applicable for formats with fixed bits per sample)
    private int payloadBitsPerSample;

    // Size of whole file, in bytes
    private int sizeBytes;

    // Size of whole file, in samples
    private int sizeSamples;

    // Result code returned by pjsua.
    private int pjsuaResultCode;

    public int getPjsuaResultCode() {
        return pjsuaResultCode;
    }

    public void setPjsuaResultCode(int pjsuaResultCode) {
        this.pjsuaResultCode = pjsuaResultCode;
    }

    /**
     * Raw pjmedia_format_id value, stored without checking.
     */
    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    /**
     * For a format with fixed bits per sample, e.g. 16, each sample takes 16 / 8 = 2 bytes. For
     * other formats this value does not apply, per the field comment.
     */
    public int getPayloadBitsPerSample() {
        return payloadBitsPerSample;
    }

    public void setPayloadBitsPerSample(int payloadBitsPerSample) {
        this.payloadBitsPerSample = payloadBitsPerSample;
    }

    /**
     * An int byte count holds at most 2147483647, so a file of 2 GiB or more cannot be
     * represented.
     */
    public int getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public int getSizeSamples() {
        return sizeSamples;
    }

    public void setSizeSamples(int sizeSamples) {
        this.sizeSamples = sizeSamples;
    }

    @Override
    public String toString() {
        return "WavPlayerInfo{" +
                "formatId=" + formatId +
                ", payloadBitsPerSample=" + payloadBitsPerSample +
                ", sizeBytes=" + sizeBytes +
                ", sizeSamples=" + sizeSamples +
                ", pjsuaResultCode=" + pjsuaResultCode +
                '}';
    }
}
