/*
 * Truncates to whole seconds: 65000 ms is 65 s, so 1:05, and 3725000 ms is 1 h 2 min 5 s, so
 * 1:02:05.
 */
package com.bellarix.lagurara;

import java.util.Locale;

/**
 * Playback times as "m:ss", or "h:mm:ss" from one hour on; zero and negatives give "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
