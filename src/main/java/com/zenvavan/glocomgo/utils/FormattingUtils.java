/*
 * Turns durations into display text with US-locale digits; negative input carries the sign into
 * both parts, since Java division and remainder truncate toward zero.
 */
package com.zenvavan.glocomgo.utils;

import java.util.Locale;

public class FormattingUtils {

    /**
     * Time on calls as minutes and seconds, e.g. 3725 seconds gives "62 min 5 sec".
     */
    public static String formatCallTime(long seconds) {
        return String.format(Locale.US, "%d min %d sec", seconds / 60, seconds % 60);
    }

    /**
     * Milliseconds as "mm:ss", e.g. 65000 gives "01:05".
     */
    public static String getTimeStringMins(long millis) {
        // Whole seconds only, so 999 ms gives "00:00"; minutes are not capped, so 3600000 ms gives
        // "60:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
