/*
 * Holds six int values describing a video format as a mutable bean with one getter and setter each
 * and a toString for logging; every field reads 0 until its setter is called, and nothing checks
 * ranges.
 */
package org.pjsip.media;

public class VideoFormatDetail {

    private int w;
    private int h;
    /**
     * fpsNum and fpsDenum are stored separately and never divided here, so a zero fpsDenum is kept
     * without error.
     */
    private int fpsNum;
    private int fpsDenum;
    private int avgBps;
    private int maxBps;

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getFpsNum() {
        return fpsNum;
    }

    public void setFpsNum(int fpsNum) {
        this.fpsNum = fpsNum;
    }

    public int getFpsDenum() {
        return fpsDenum;
    }

    public void setFpsDenum(int fpsDenum) {
        this.fpsDenum = fpsDenum;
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
        return "VideoFormatDetail{" +
                "w=" + w +
                ", h=" + h +
                ", fpsNum=" + fpsNum +
                ", fpsDenum=" + fpsDenum +
                ", avgBps=" + avgBps +
                ", maxBps=" + maxBps +
                '}';
    }
}
