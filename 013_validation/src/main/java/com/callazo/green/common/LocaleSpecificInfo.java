package com.callazo.green.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The order of day, month and year and the separator between them in a user's dates. The user's
 * date format preference chooses the order: 1 month/day/year, 2 day/month/year, 3 year/month/day;
 * any other value takes the order of the locale's medium date. The positions are 0, 1 and 2.
 */
public class LocaleSpecificInfo {
    private final int monthPos;
    private final int datePos;
    private final int yearPos;
    private final String mediumDateDelimiter;

    public LocaleSpecificInfo(Locale locale, int dateFormat, int timeFormat) {
        String pattern;
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale);
        pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "MM/dd/yyyy";
        switch (dateFormat) {
            case 1: pattern = "MM/dd/yyyy"; break;
            case 2: pattern = "dd/MM/yyyy"; break;
            case 3: pattern = "yyyy/MM/dd"; break;
            default: break;
        }
        int m = firstIndex(pattern, 'M', 'L');
        int d = firstIndex(pattern, 'd', 'd');
        int y = firstIndex(pattern, 'y', 'u');
        if (m < 0 || d < 0 || y < 0) {
            m = 0; d = 1; y = 2;
        }
        monthPos = rank(m, d, y);
        datePos = rank(d, m, y);
        yearPos = rank(y, m, d);
        mediumDateDelimiter = dateFormat >= 1 && dateFormat <= 3 ? "/" : delimiter(pattern);
    }

    public int getMonthPos() {
        return monthPos;
    }

    public int getDatePos() {
        return datePos;
    }

    public int getYearPos() {
        return yearPos;
    }

    public String getMediumDateDilimiter() {
        return mediumDateDelimiter;
    }

    private static int firstIndex(String pattern, char a, char b) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == a || c == b)
                return i;
        }
        return -1;
    }

    private static int rank(int self, int other1, int other2) {
        return (other1 < self ? 1 : 0) + (other2 < self ? 1 : 0);
    }

    /** The text between the first two fields of the pattern; "/" when there is none. */
    private static String delimiter(String pattern) {
        int i = 0;
        while (i < pattern.length() && Character.isLetter(pattern.charAt(i)))
            i++;
        int start = i;
        while (i < pattern.length() && !Character.isLetter(pattern.charAt(i)) && pattern.charAt(i) != '\'')
            i++;
        String between = pattern.substring(start, i);
        return between.isEmpty() ? "/" : between;
    }
}
