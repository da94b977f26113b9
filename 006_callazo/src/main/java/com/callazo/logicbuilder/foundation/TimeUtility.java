package com.callazo.logicbuilder.foundation;

/**
 * Conversions between seconds and the durations shown to the user.
 */
public class TimeUtility {

    private TimeUtility() {
    }

    /**
     * Formats a number of seconds as a duration of hours, minutes and seconds, for example 3725
     * as "1:02:05". Without seconds the rest is dropped: "1:02".
     *
     * @param seconds      the duration in seconds; a negative duration gets a leading '-'.
     * @param showSeconds  true to show the seconds part.
     * @return the duration text.
     */
    public static String convertSecondsToDuration(int seconds, boolean showSeconds) {
        long total = Math.abs((long) seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;
        StringBuilder text = new StringBuilder();
        if (seconds < 0) {
            text.append('-');
        }
        text.append(hours).append(':').append(minutes < 10 ? "0" : "").append(minutes);
        if (showSeconds) {
            text.append(':').append(secs < 10 ? "0" : "").append(secs);
        }
        return text.toString();
    }
}
