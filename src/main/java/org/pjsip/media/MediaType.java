/*
 * Kind of a media stream, with NONE and UNKNOWN besides the media kinds.
 */
package org.pjsip.media;

public enum MediaType {
    NONE, AUDIO, VIDEO, APPLICATION, UNKNOWN
}
