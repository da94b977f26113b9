package com.callazo.green.common;

import java.util.Locale;

/**
 * Shows dates as a user wants them: day, month and year in the order of the user's date format
 * preference (see LocaleSpecificInfo), separated as the locale separates them, with a four-digit
 * year.
 */
public class DateFormatter {
    private final LocaleSpecificInfo info;

    /**
     * @param dateFormat the user's date format preference
     * @param timeFormat the user's time format preference (1 12-hour, 0 24-hour)
     */
    public DateFormatter(Locale locale, int dateFormat, int timeFormat) {
        info = new LocaleSpecificInfo(locale, dateFormat, timeFormat);
    }

    /** The date, for example 12/17/2026 in month/day/year order. */
    public String toDisplayString(CJDateContent date) {
        String[] fields = new String[3];
        fields[info.getMonthPos()] = String.valueOf(date.month);
        fields[info.getDatePos()] = String.valueOf(date.day);
        fields[info.getYearPos()] = String.format("%04d", date.year);
        String delimiter = info.getMediumDateDilimiter();
        return fields[0] + delimiter + fields[1] + delimiter + fields[2];
    }
}
