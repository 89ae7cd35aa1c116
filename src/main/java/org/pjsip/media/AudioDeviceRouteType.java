/*
 * Audio output routes a call can use, besides the DEFAULT choice.
 */
package org.pjsip.media;

public enum AudioDeviceRouteType {
    DEFAULT, LOUDSPEAKER, EARPIECE, BLUETOOTH
}
