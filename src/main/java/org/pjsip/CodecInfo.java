/*
 * Pairs a codec id with its priority and prints both through toString.
 */
package org.pjsip;

public class CodecInfo {

    private String codecId;
    private int codecPriority;

    public String getCodecId() {
        return codecId;
    }

    public void setCodecId(String codecId) {
        this.codecId = codecId;
    }

    public int getCodecPriority() {
        return codecPriority;
    }

    public void setCodecPriority(int codecPriority) {
        this.codecPriority = codecPriority;
    }

    @Override
    public String toString() {
        // A codec that has not been set prints as CodecInfo{codecId='null', codecPriority=0}.
        return "CodecInfo{" +
                "codecId='" + codecId + '\'' +
                ", codecPriority=" + codecPriority +
                '}';
    }
}
