package org.pjsip.call;

/**
 * Media counts and flags a call was made or answered with.
 */
public class CallSetting {

    private int flag;
    private int audioCount = 1;
    private int videoCount;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    @Override
    public String toString() {
        return "CallSetting{" +
                "flag=" + flag +
                ", audioCount=" + audioCount +
                ", videoCount=" + videoCount +
                '}';
    }
}
