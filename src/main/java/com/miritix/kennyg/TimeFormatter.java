/*
 * Formats a playback position given in milliseconds as a clock string.
 */
package com.miritix.kennyg;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour on; "0:00" for 0 or less. */
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        // Drops partial seconds: 59_999 ms gives "0:59", and 3_725_000 ms gives 3725 s, one hour,
        // so "1:02:05". Locale.US keeps ASCII digits.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
