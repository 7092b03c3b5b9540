package com.valtavel.khaled.aljelel;

import java.util.Locale;

/**
 * Formats play times for the player's clock labels.
 */
public final class TimeFormat {
    /**
     * Return the time as minutes and seconds, with hours in front when there are any: 0 gives
     * "0:00", 187000 gives "3:07" and 3723000 gives "1:02:03". A negative time gives "0:00".
     * @param millis The time in milliseconds
     * @return The formatted time
     */
    public static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
