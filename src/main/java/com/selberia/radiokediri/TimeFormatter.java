/*
 * Turns a millisecond count into a clock string such as 0:59 or 1:02:05.
 */
package com.selberia.radiokediri;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param millis A time in milliseconds; a negative time counts as 0.
     * @return "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // For 3725000 ms: 3725 seconds give 1 hour, 2 minutes and 5 seconds, printed as 1:02:05;
        // 59999 ms gives 0:59.
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
