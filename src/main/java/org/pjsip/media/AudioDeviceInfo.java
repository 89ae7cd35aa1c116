/*
 * Describes one audio device as a mutable value object: name, input and output counts, default
 * sample rate, driver, two int fields caps and routes, and a list of extended MediaFormat entries.
 * Each setter stores its argument without checks, and toString prints all fields for logging.
 */
package org.pjsip.media;

import java.util.ArrayList;

public class AudioDeviceInfo {

    private String name;
    private int inputCount;
    private int outputCount;
    private int defaultSamplesPerSec;
    private String driver;
    /**
     * caps and routes are each kept as a single int and are not decoded or checked anywhere in
     * this class.
     */
    private int caps;
    private int routes;
    /**
     * Null until setExtendedFormats is called; there is no empty-list default.
     */
    private ArrayList<MediaFormat> extendedFormats;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInputCount() {
        return inputCount;
    }

    public void setInputCount(int inputCount) {
        this.inputCount = inputCount;
    }

    public int getOutputCount() {
        return outputCount;
    }

    public void setOutputCount(int outputCount) {
        this.outputCount = outputCount;
    }

    public int getDefaultSamplesPerSec() {
        return defaultSamplesPerSec;
    }

    public void setDefaultSamplesPerSec(int defaultSamplesPerSec) {
        this.defaultSamplesPerSec = defaultSamplesPerSec;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public int getCaps() {
        return caps;
    }

    public void setCaps(int caps) {
        this.caps = caps;
    }

    public int getRoutes() {
        return routes;
    }

    public void setRoutes(int routes) {
        this.routes = routes;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * object.
     */
    public ArrayList<MediaFormat> getExtendedFormats() {
        return extendedFormats;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes by the caller show up
     * here.
     */
    public void setExtendedFormats(ArrayList<MediaFormat> extendedFormats) {
        this.extendedFormats = extendedFormats;
    }

    @Override
    public String toString() {
        // The format list prints through ArrayList's toString, calling each MediaFormat's own
        // toString, or as null if unset.
        return "AudioDeviceInfo{" +
                "name='" + name + '\'' +
                ", inputCount=" + inputCount +
                ", outputCount=" + outputCount +
                ", defaultSamplesPerSec=" + defaultSamplesPerSec +
                ", driver='" + driver + '\'' +
                ", caps=" + caps +
                ", routes=" + routes +
                ", extendedFormats=" + extendedFormats +
                '}';
    }
}
