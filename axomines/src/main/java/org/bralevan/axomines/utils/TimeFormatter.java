package org.bralevan.axomines.utils;

import java.time.Duration;

/**
 * Short duration texts for placeholders and menus.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Days, hours, minutes and seconds, zero parts left out and milliseconds dropped: 3900 s gives
     * "1h 5m", 45 s gives "45s", 90061 s gives "1d 1h 1m 1s". Zero and negative (overdue) give
     * "0s".
     */
    public static String compact(Duration duration) {
        long seconds = duration.isNegative() ? 0L : duration.toSeconds();
        if (seconds == 0L) {
            return "0s";
        }
        StringBuilder text = new StringBuilder();
        append(text, seconds / 86_400L, "d");
        append(text, seconds / 3_600L % 24L, "h");
        append(text, seconds / 60L % 60L, "m");
        append(text, seconds % 60L, "s");
        return text.toString();
    }

    private static void append(StringBuilder text, long value, String unit) {
        if (value == 0L) {
            return;
        }
        if (!text.isEmpty()) {
            text.append(' ');
        }
        text.append(value).append(unit);
    }
}
