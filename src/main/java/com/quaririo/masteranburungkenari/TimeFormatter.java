/*
 * Turns a millisecond count into minutes and seconds.
 */
package com.quaririo.masteranburungkenari;

import java.util.Locale;

/** Formats a playback time. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** milliseconds as "m:ss"; "0:00" for none (0 or less). */
    public static String format(int milliseconds) {
        // 125999 gives 125 s, shown as "2:05"; minutes never wrap, so an hour is "60:00".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
