package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class to work with CJ30 date and time classes.
 */
public class DateUtil {
    private DateUtil() {
    }

    /**
     * Creates a DateRule based on the given CJDateContent.
     * @param cjDate a CJ30 date
     * @return the date rule
     */
    @NotNull
    public static DateRule toDateRule(@NotNull CJDateContent cjDate) {
        // A year of 0 in the CJ30 date is the ANY code. The 0 is still passed on as the year
        // value.
        int year = cjDate.year;
        YearRule yearRule = YearRule.FIXED;
        if (year == 0) {
            yearRule = YearRule.ANY;
        }

        // Month codes: 0 means ANY, 13 means ODD, 14 means EVEN. Any other value is a fixed month
        // number.
        int month = cjDate.month;
        MonthRule monthRule = MonthRule.FIXED;
        if (month == 0) {
            monthRule = MonthRule.ANY;
        } else if (month == 14) {
            monthRule = MonthRule.EVEN;
        }  else if (month == 13) {
            monthRule = MonthRule.ODD;
        }
        // For non-FIXED month rules the code (0, 13 or 14) is replaced by 1, so Month.getForNum
        // always receives a real month number. The month then only fills the slot.
        if (monthRule != MonthRule.FIXED) {
            month = 1;
        }

        // Day codes: 0 with dayOfWeek 0 means ANY, 0 with a nonzero dayOfWeek means DAY_OF_WEEK,
        // and 32 means LAST_OF_MONTH. dow stays null for every rule except DAY_OF_WEEK.
        int day = cjDate.day;
        DayOfWeek dow = null;
        DayRule dayRule = DayRule.FIXED;
        if (day == 0) {
            if (cjDate.dayOfWeek == 0) {
                dayRule = DayRule.ANY;
            } else {
                dow = DayOfWeek.getForNum(cjDate.dayOfWeek);
                dayRule = DayRule.DAY_OF_WEEK;
            }
        } else if (day == 32) {
            dayRule = DayRule.LAST_OF_MONTH;
        }
        // Non-FIXED day rules keep 1 as the day, not the 0 or 32 code.
        if (dayRule != DayRule.FIXED) {
            day = 1;
        }

        return new DateRuleImpl(yearRule, year,
                                monthRule, Month.getForNum(month),
                                dayRule, day, dow);
    }

    /**
     * Creates a TimeRule based on the given CJTimeContent.
     * @param cjTime a CJ30 time
     * @return the time rule
     */
    @NotNull
    public static TimeRule toTimeRule(@NotNull CJTimeContent cjTime) {
        // 255 marks a time field as ANY. The raw 255 is still stored, but the TimeRuleImpl getters
        // refuse to return it for a non-FIXED field.
        int hour = cjTime.hour;
        AnyRule hourRule = AnyRule.FIXED;
        if (hour == 255) {
            hourRule = AnyRule.ANY;
        }

        int minute = cjTime.minute;
        AnyRule minuteRule = AnyRule.FIXED;
        if (minute == 255) {
            minuteRule = AnyRule.ANY;
        }

        int second = cjTime.second;
        AnyRule secondRule = AnyRule.FIXED;
        if (second == 255) {
            secondRule = AnyRule.ANY;
        }

        int hundred = cjTime.hundred;
        AnyRule hundredRule = AnyRule.FIXED;
        if (hundred == 255) {
            hundredRule = AnyRule.ANY;
        }

        return new TimeRuleImpl(hourRule, hour, minuteRule, minute, secondRule, second, hundredRule, hundred);
    }

    /**
     * Creates a SimpleDate from the given CJDateContent.  The provided CJDateContent must not contain any ANY
     * or other rule types.
     * @param cjDate a CJ30 Date (must be a fully explicit date with no rules)
     * @return the simple date
     */
    public static SimpleDate toSimpleDate(CJDateContent cjDate) {
        // Fields are copied without checking for rule codes, so a month of 0, 13 or 14 goes
        // straight to Month.getForNum.
        return new SimpleDateImpl(cjDate.year, Month.getForNum(cjDate.month), cjDate.day);
    }

    /**
     * Creates a SimpleTime from the given CJTimeContent.  The provided CJTimeContent must not contain any ANY
     * or other rule types.
     * @param cjTime a CJ30 Time (must be a fully explicit time with no rules)
     * @return the simple time
     */
    public static SimpleTime toSimpleTime(CJTimeContent cjTime) {
        return new SimpleTimeImpl(cjTime.hour, cjTime.minute, cjTime.second, cjTime.hundred);
    }

    /**
     * Creates a CJDateContent from the given DateRule.
     * @param rule the date rule to convert
     * @return the equivalent CJDateContent object
     */
    public static CJDateContent toCJDateContent(DateRule rule) {
        int year;
        if (rule.getYearRule() == YearRule.ANY) {
            year = 0;
        } else {
            year = rule.getYear();
        }

        int month;
        if (rule.getMonthRule() == MonthRule.ANY) {
            month = 0;
        } else if (rule.getMonthRule() == MonthRule.EVEN) {
            month = 14;
        } else if (rule.getMonthRule() == MonthRule.ODD) {
            month = 13;
        } else {
            month = rule.getMonthNum();
        }

        // day 0 with dow 0 together encode ANY. This is also the result when the day rule is ANY.
        int day = 0;
        int dow = 0;
        if (rule.getDayRule() == DayRule.DAY_OF_WEEK) {
            dow = rule.getDayOfWeek().getNum();
        } else if (rule.getDayRule() == DayRule.LAST_OF_MONTH) {
            day = 32;
        } else if (rule.getDayRule() != DayRule.ANY) {
            day = rule.getDay();
        }
        // A fully fixed date also gets its weekday from a Calendar, so the CJ30 content carries
        // both. An existing dow is never overwritten.
        if (rule.isSimpleDate() && dow == 0) {
            Calendar cal = toCalendar(rule.toSimpleDate());
            dow = CJDateContent.getCompatibleDayOfWeek(cal);
        }

        return new CJDateContent(year, month, day, dow);
    }

    /**
     * Returns the number of the rule's day of week, from Monday (1) to Sunday (7).
     * @param rule the rule to check
     * @return the compatible CJ30 day-of-week
     */
    public static int getDayOfWeek(DateRule rule) {
        // Numbering runs from Monday 1 to Sunday 7. If getDayOfWeek returns null, the switch
        // throws NullPointerException, not the IllegalArgumentException below.
        switch (rule.getDayOfWeek()) {
            case MONDAY:
                return 1;
            case TUESDAY:
                return 2;
            case WEDNESDAY:
                return 3;
            case THURSDAY:
                return 4;
            case FRIDAY:
                return 5;
            case SATURDAY:
                return 6;
            case SUNDAY:
                return 7;
            default:
                throw new IllegalArgumentException("Unexpected day of week (" + rule.getDayOfWeek() + ')');
        }
    }

    /**
     * Converts a java.util.Date to a CJ30 time.  The hundredth value is always set to 0.
     * @param date the date to convert
     * @return the equivalent CJTimeContent
     */
    public static CJTimeContent toCJTimeContent(Date date) {
        // The deprecated Date getters read the fields in the default time zone.
        return new CJTimeContent(date.getHours(), date.getMinutes(), date.getSeconds(), 0);
    }

    /**
     * Converts a time rule to a CJ30 time.  Any field whose rule is ANY is set to 255.
     * @param rule the time rule to convert
     * @return the equivalent CJTimeContent
     */
    public static CJTimeContent toCJTimeContent(TimeRule rule) {
        // The rule is checked before each getter, because TimeRuleImpl getters throw for non-FIXED
        // fields.
        int hour = rule.getHourRule() == AnyRule.ANY ? 255 : rule.getHour();
        int minute = rule.getMinuteRule() == AnyRule.ANY ? 255 : rule.getMinute();
        int second = rule.getSecondRule() == AnyRule.ANY ? 255 : rule.getSecond();
        int hundred = rule.getHundredthRule() == AnyRule.ANY ? 255 : rule.getHundredth();

        return new CJTimeContent(hour, minute, second, hundred);
    }

    /**
     * Returns a Calendar based on the given SimpleDate.  The time in the calendar will be set to start of day.
     * @param date the date to use
     * @return the Calendar
     */
    public static Calendar toCalendar(SimpleDate date) {
        // Calendar months are zero-based, so March (3) becomes 2. The calendar uses the default
        // time zone.
        return new GregorianCalendar(date.getYear(), date.getMonthNum() - 1, date.getDay());
    }

    /**
     * Returns a Calendar based on the given SimpleDate and SimpleTime.
     * @param date the date to use
     * @param time the time to use
     * @return the Calendar
     */
    public static Calendar toCalendar(SimpleDate date, SimpleTime time) {
        // Only whole seconds are carried. The time's hundredths are not set, so milliseconds stay
        // 0.
        return new GregorianCalendar(date.getYear(), date.getMonthNum() - 1, date.getDay(),
                                     time.getHour(), time.getMinute(), time.getSecond());
    }

    /**
     * Updates the Calendar to the next (or previous) date matching the given rule.
     * @param rule the DateRule to check
     * @param forward the direction of the search
     * @param calendar the Calendar to update
     * @return the result of DateRuleResolver.updateToNextMatchDay
     */
    public static boolean updateToNextMatchDay(DateRule rule, boolean forward, Calendar calendar) {
        // Delegates to DateRuleResolver so that callers need only DateUtil.
        return DateRuleResolver.updateToNextMatchDay(rule, forward, calendar);
    }
}
