/*
 * Checks the date and time formatters by converting values both ways: fromDisplayString reads what
 * a user typed into a stored value, and toDisplayString turns a stored value back into display
 * text. For times, it covers the 12-hour clock with its AM/PM list and an hour given as a
 * wildcard. For dates, it covers the user's day and month order, the day of week, wildcards and a
 * full date in the node's own format. Each test builds its own formatter, so no state is shared
 * between tests.
 */
package com.callazo.green.web.coreaccess.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The rules of the small-screen set-value pages' date and time formatters. */
class DateTimeFormattersTest {

    /**
     * Builds an "hh:mm" formatter with the 12-hour flag set and an AM/PM list that maps the keys
     * AM and PM to the display words am and pm.
     */
    private static TimeFormatter twelveHourClock() {
        TimeFormatter formatter = new TimeFormatter();
        formatter.setDisplayFormat("hh:mm", true);
        LinkedHashMap<String, String> ampm = new LinkedHashMap<>();
        ampm.put("AM", "am");
        ampm.put("PM", "pm");
        formatter.setAMPMList(new ListFormatter(ampm));
        return formatter;
    }

    @Test
    void twelveOClockIsMidnightBeforeNoonAndNoonAfter() throws Exception {
        TimeFormatter formatter = twelveHourClock();
        // 12:05 AM is read as 00:05:00; the suffix may follow a colon or a space and may be upper
        // or lower case.
        assertEquals("00:05:00", formatter.fromDisplayString("12:05:AM"));
        assertEquals("12:05:00", formatter.fromDisplayString("12:05 pm"));
        assertEquals("12:05 am", formatter.toDisplayString("00:05:00"));
        // Noon itself counts as PM.
        assertEquals("PM", formatter.getTimeSuffixAsString("12:00:00"));
        // On a 12-hour clock hour 0 is refused, and minute 60 is refused as well.
        assertThrows(CJDataValueException.class, () -> formatter.fromDisplayString("0:30 AM"));
        assertThrows(CJDataValueException.class, () -> formatter.fromDisplayString("7:60 PM"));
    }

    @Test
    void aTimeFieldIsAnyOnlyWithAWildcardText() throws Exception {
        TimeFormatter formatter = new TimeFormatter();
        formatter.setDisplayFormat("hh:mm", false);
        // Before any wildcard text is set, "*" is not a valid hour.
        assertThrows(CJDataValueException.class, () -> formatter.fromDisplayString("*:30"));
        formatter.setWildcards("*");
        // Once "*" is a wildcard, an hour given as "*" is stored as 255 and shown as "*" again.
        assertEquals("255:30:00", formatter.fromDisplayString("*:30"));
        assertEquals("*:30", formatter.toDisplayString("255:30:00"));
    }

    @Test
    void aDateIsReadInTheUsersOrderWithItsDayOfWeek() throws Exception {
        // With these arguments, input is read day first, then month, then year, as 24/12/2026
        // shows.
        DateFormatter formatter = new DateFormatter(Locale.US, 2, 0);
        formatter.setHasDayOfWeek(true);
        // The stored form is the ISO date followed by the day of week in parentheses; 24 December
        // 2026 is a Thursday, stored as 4.
        assertEquals("2026-12-24 (4)", formatter.fromDisplayString("24/12/2026"));
        assertEquals("2026-12-24 (4)", formatter.fromDisplayString("Thursday 24/12/2026"));
        // a day of week given after the date is taken as it is
        assertEquals("2026-12-24 (1)", formatter.fromDisplayString("24/12/2026/1"));
        assertEquals("Thursday 24/12/2026", formatter.toDisplayString("2026-12-24 (4)"));
        // 30 February does not exist, so it is refused.
        assertThrows(CJDataValueException.class, () -> formatter.fromDisplayString("30/2/2026"));
    }

    @Test
    void aDateShownWithAnyDayOfWeekIsReadBackAsShown() throws Exception {
        DateFormatter formatter = new DateFormatter(Locale.US, 2, 0);
        formatter.setHasDayOfWeek(true);
        // Day of week 0 is shown as "*" before the date and read back as 0.
        String shown = formatter.toDisplayString("2026-12-24 (0)");
        assertEquals("* 24/12/2026", shown);
        assertEquals("2026-12-24 (0)", formatter.fromDisplayString(shown));
    }

    @Test
    void aDateFieldIsAnyOnlyWhenWildcardsAreAllowed() throws Exception {
        // With these arguments, input is month, then day, then year, and wildcards are allowed by
        // default; a year given as "*" is stored as 0.
        DateFormatter formatter = new DateFormatter(Locale.US, 1, 0);
        assertEquals("0-12-24 (0)", formatter.fromDisplayString("12/24/*"));
        assertEquals("12/24/*", formatter.toDisplayString("0-12-24 (0)"));
        formatter.setAllowWildcards(false);
        assertThrows(CJDataValueException.class, () -> formatter.fromDisplayString("12/24/*"));
    }

    @Test
    void aFullDateAsTheNodeWritesItIsShown() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 24);
        // The date as the node writes it: medium style in the system locale, not the formatter's
        // own order.
        String nodeText = DateFormat.getDateInstance(DateFormat.MEDIUM, LanguageManager.getSystemLocale()).format(calendar.getTime());
        DateFormatter formatter = new DateFormatter(Locale.US, 1, 0);
        // Shown in the formatter's month/day/year order, and its day of week comes out as 4,
        // Thursday.
        assertEquals("12/24/2026", formatter.toDisplayString(nodeText));
        assertEquals("4", formatter.getDOWFromString(nodeText));
    }
}
