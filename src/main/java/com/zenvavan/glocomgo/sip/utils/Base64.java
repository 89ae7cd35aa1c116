/*
 * Wraps the JDK's MIME decoder. Malformed input throws IllegalArgumentException.
 */
package com.zenvavan.glocomgo.sip.utils;

public class Base64 {

    /**
     * Decodes MIME-style Base64, where line breaks inside the text are skipped.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
