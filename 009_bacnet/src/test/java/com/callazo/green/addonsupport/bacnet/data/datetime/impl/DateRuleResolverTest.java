/*
 * Checks that DateUtil.updateToNextMatchDay and DateRuleResolver.updateToNextMatchDay move a
 * Calendar in place to the next or previous day matching a DateRule, returning false when none
 * exists, and that DateRule and CJDateContent codes convert both ways. The helper rule wraps
 * DateRuleImpl, next asserts that a match was found and returns the moved calendar, and assertDay
 * compares year, one-based month and day as one string so a failure shows the whole date.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.addonsupport.bacnet.util.DateTimeUtil;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Date rules: the next or previous date that matches a rule, and the conversions to and from the
 * product's date contents.
 */
class DateRuleResolverTest {
    private static DateRule rule(YearRule yr, int year, MonthRule mr, int month, DayRule dr, int day, DayOfWeek dow) {
        return new DateRuleImpl(yr, year, mr, Month.getForNum(month), dr, day, dow);
    }

    /**
     * Fails the test when no match exists; otherwise returns the same Calendar, now moved.
     */
    private static Calendar next(DateRule rule, boolean forward, Calendar from) {
        assertTrue(DateUtil.updateToNextMatchDay(rule, forward, from), "a match for " + rule);
        return from;
    }

    private static void assertDay(int y, int m, int d, Calendar c) {
        // Calendar months count from zero, hence the added one.
        assertEquals(y + "-" + m + "-" + d, c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    void findsTheNextAndPreviousMatchingDay() {
        DateRule mondays = rule(YearRule.ANY, 0, MonthRule.ANY, 1, DayRule.DAY_OF_WEEK, 1, DayOfWeek.MONDAY);
        // From the 16th, a Wednesday, the forward search lands on the 21st with the hour of 10:30
        // kept, and the backward search lands on the 14th.
        Calendar c = next(mondays, true, new GregorianCalendar(2026, Calendar.DECEMBER, 16, 10, 30));
        assertDay(2026, 12, 21, c);
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        assertDay(2026, 12, 14, next(mondays, false, new GregorianCalendar(2026, Calendar.DECEMBER, 16)));

        // the 31st skips months that are too short
        DateRule the31st = rule(YearRule.ANY, 0, MonthRule.ANY, 1, DayRule.FIXED, 31, null);
        // The start day is itself a 31st, yet forward moves past it; April has only 30 days, so
        // the next match falls in May.
        assertDay(2027, 5, 31, next(the31st, true, new GregorianCalendar(2027, Calendar.MARCH, 31)));
        // Last of the month, searched from the 10th of February in a leap year, gives the 29th.
        assertDay(2024, 2, 29, next(rule(YearRule.ANY, 0, MonthRule.ANY, 1, DayRule.LAST_OF_MONTH, 1, null), true,
                new GregorianCalendar(2024, Calendar.FEBRUARY, 10)));
        // With even months, the first of March is skipped and the match is the first of April.
        assertDay(2027, 4, 1, next(rule(YearRule.ANY, 0, MonthRule.EVEN, 1, DayRule.FIXED, 1, null), true,
                new GregorianCalendar(2027, Calendar.MARCH, 15)));
    }

    @Test
    void aFixedDateInThePastHasNoNextMatch() {
        DateRule newYear2020 = rule(YearRule.FIXED, 2020, MonthRule.FIXED, 1, DayRule.FIXED, 1, null);
        // Forward from a later year the fixed past date never matches and the call returns false;
        // backward it is found.
        assertFalse(DateRuleResolver.updateToNextMatchDay(newYear2020, true, new GregorianCalendar(2026, Calendar.JUNE, 1)));
        assertDay(2020, 1, 1, next(newYear2020, false, new GregorianCalendar(2026, Calendar.JUNE, 1)));
    }

    @Test
    void wildcardCodesConvertBothWays() {
        // year any, odd months, last day of the month
        DateRule r = DateUtil.toDateRule(new CJDateContent(0, 13, 32, 0));
        // Month code 13 reads as MonthRule.ODD and day code 32 as LAST_OF_MONTH; with no fixed
        // day, getDay throws.
        assertEquals(YearRule.ANY, r.getYearRule());
        assertEquals(MonthRule.ODD, r.getMonthRule());
        assertEquals(DayRule.LAST_OF_MONTH, r.getDayRule());
        assertThrows(UnsupportedOperationException.class, r::getDay);
        // Converting back yields the same wildcard codes.
        assertEquals(new CJDateContent(0, 13, 32, 0), DateUtil.toCJDateContent(r));

        // a full date gains its day of week
        BACnetDate date = new BACnetDate(DateUtil.toDateRule(new CJDateContent(2026, 12, 17, 0)));
        BACnetTime time = new BACnetTime(DateUtil.toTimeRule(new CJTimeContent(13, 5, 0, 0)));
        CJTimeStamp ts = DateTimeUtil.toCJTimeStamp(new BACnetDateTime(date, time));
        // The day of week went in as 0 and comes out as 4, worked out from the date itself.
        assertEquals(new CJTimeStamp(new CJDateContent(2026, 12, 17, 4), new CJTimeContent(13, 5, 0, 0)), ts);
    }
}
