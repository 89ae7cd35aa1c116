/*
 * Which kind of format detail a media format carries, if any.
 */
package org.pjsip.media;

public enum MediaFormatDetailType {
    NONE, AUDIO, VIDEO
}
