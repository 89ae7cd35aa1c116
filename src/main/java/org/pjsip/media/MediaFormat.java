/*
 * Holds one media format as a mutable bean: a numeric id, a MediaType, a MediaFormatDetailType and
 * optional audio and video detail objects, each with a plain getter and setter. No setter
 * validates its argument; each stores the reference it is given.
 */
package org.pjsip.media;

/**
 * <pre>
 * Representation of media format in PJSIP
 * </pre>
 */
public class MediaFormat {

    private int id;
    private MediaType type;
    private MediaFormatDetailType detailType;
    /**
     * Nothing here links detailType to which detail object is filled, so either may stay null, and
     * toString then prints "null" for it.
     */
    private AudioFormatDetail audioDetails;
    private VideoFormatDetail videoDetails;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public MediaFormatDetailType getDetailType() {
        return detailType;
    }

    public void setDetailType(MediaFormatDetailType detailType) {
        this.detailType = detailType;
    }

    public AudioFormatDetail getAudioDetails() {
        return audioDetails;
    }

    public void setAudioDetails(AudioFormatDetail audioDetails) {
        this.audioDetails = audioDetails;
    }

    public VideoFormatDetail getVideoDetails() {
        return videoDetails;
    }

    public void setVideoDetails(VideoFormatDetail videoDetails) {
        this.videoDetails = videoDetails;
    }

    @Override
    public String toString() {
        return "MediaFormat{" +
                "id=" + id +
                ", type=" + type +
                ", detailType=" + detailType +
                ", audioDetails=" + audioDetails +
                ", videoDetails=" + videoDetails +
                '}';
    }
}
