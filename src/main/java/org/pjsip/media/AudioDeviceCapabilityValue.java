/*
 * Wraps one audio device capability as an untyped Object plus an int result code, with typed
 * setters and getters that store the value as an int or an AudioDeviceRouteType.
 */
package org.pjsip.media;

public class AudioDeviceCapabilityValue {

    private Object value;

    private int pjsuaResultCode;

    public AudioDeviceCapabilityValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getPjsuaResultCode() {
        return pjsuaResultCode;
    }

    public void setPjsuaResultCode(int pjsuaResultCode) {
        this.pjsuaResultCode = pjsuaResultCode;
    }


    public void setIntValue(int intValue) {
        this.value = intValue;
    }

    public void setAudioDeviceRouteValue(AudioDeviceRouteType value) {
        this.value = value;
    }

    /**
     * Casts value to Integer and unboxes it. If value is null or any other type, the exception is
     * caught, its stack trace printed, and -999 returned, so a stored -999 cannot be told from a
     * failed read.
     */
    public int getIntValue() {
        try {
            return (int) value;
        } catch (Exception e) {
           e.printStackTrace();
            return -999;
        }

    }

    /**
     * Unlike getIntValue, this cast is not caught: a value of another type throws
     * ClassCastException, while null comes back as null.
     */
    public AudioDeviceRouteType audioDeviceRouteValue() {
        return (AudioDeviceRouteType) value;
    }

    @Override
    public String toString() {
        return "AudioDeviceCapabilityValue{" +
                "value=" + value +
                ", pjsuaResultCode=" + pjsuaResultCode +
                '}';
    }
}
