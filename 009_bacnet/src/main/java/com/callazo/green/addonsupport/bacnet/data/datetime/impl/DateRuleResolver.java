/*
 * Moves a Calendar in place to the nearest date that satisfies a DateRule and lies strictly after
 * (forward) or strictly before (backward) the calendar's starting instant. A resolver instance
 * holds the rule, that starting instant and the direction. The steps first nudge the day and force
 * fixed fields, then the month, then the year, with month and day adjusted once more at the end.
 * Most steps move only while the calendar has not yet passed the start or does not fit its rule.
 * The result must then have passed the start and match every fixed or patterned field. Only date
 * fields are changed, so the time of day carries over from the input.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.common.CJDateContent;

import java.util.Calendar;
import java.util.Date;

public class DateRuleResolver
{
    private DateRule rule;
    /**
     * Instant in milliseconds at which the search started; isAdjusted compares the calendar with
     * it to decide whether the calendar has moved far enough.
     */
    private long start;
    private boolean forward;

    public DateRuleResolver(DateRule rule, long start, boolean forward)
    {
        this.rule = rule;
        this.start = start;
        this.forward = forward;
    }

    /**
     * Runs the fixed step order and returns true when the calendar now holds a matching date; on
     * false, the calendar is still left changed. Example, forward from 10 May 2020 with year ANY,
     * month FIXED March and day FIXED 15: adjustDay does nothing, and handleFixed sets March and
     * then day 15, giving 15 Mar 2020. adjustMonth does nothing. adjustYear sees that 15 Mar 2020
     * is not after the start and adds a year, so the result is 15 Mar 2021.
     */
    public static boolean updateToNextMatchDay(DateRule rule, boolean forward, Calendar calendar)
    {
        long start = calendar.getTimeInMillis();
        DateRuleResolver resolver = new DateRuleResolver(rule, start, forward);

        //Handle the day...
        resolver.adjustDay(calendar);
        resolver.handleFixed(calendar);

        //Handle the month...
        resolver.adjustMonth(calendar);
        resolver.handleFixed(calendar);

        //Handle the year...
        resolver.adjustYear(calendar);

        // The year step may have moved the month and the day, so both are fitted to their rules
        // again in the new year.
        resolver.adjustMonth(calendar);
        resolver.adjustDay(calendar);
        // False when no step moved the calendar past the start. For example, with every part FIXED
        // and the year 2019 but a start in 2020, handleFixed places the calendar in 2019 and
        // nothing moves it further.
        if (!resolver.isAdjusted(calendar))
        {
            return false;
        }

        // Day and month steps can carry the calendar into a month or year the rule excludes, so
        // the landing date is checked against the rule.
        if (!resolver.isAllowed(calendar))
        {
            return false;
        }
        if (forward && (start >= calendar.getTimeInMillis()))
        {
            throw new InternalError("DateRuleResolver found a matching date that was in the PAST of the given date, when a future date was reqested -- Given date: " +
                    new Date(start) + ", DateRule: " + rule + ", Found date: " + calendar.getTime());
        }
        if (!forward && (start <= calendar.getTimeInMillis()))
        {
            throw new InternalError("DateRuleResolver found a matching date that was in the FUTURE of the given date, when a past date was reqested -- Given date: " +
                    new Date(start) + ", DateRule: " + rule + ", Found date: " + calendar.getTime());
        }
        return true;
    }

    /**
     * Only a FIXED day, DAY_OF_WEEK, a FIXED, EVEN or ODD month, and a FIXED year can reject a
     * date here; LAST_OF_MONTH and ANY are never checked.
     */
    private boolean isAllowed(Calendar calendar)
    {
        switch (rule.getDayRule())
        {
            case FIXED:
                if (calendar.get(Calendar.DAY_OF_MONTH) != rule.getDay())
                {
                    return false;
                }
                break;
            case DAY_OF_WEEK:
                if (CJDateContent.getCompatibleDayOfWeek(calendar) != rule.getDayOfWeekNumber())
                {
                    return false;
                }
                break;
        }
        switch (rule.getMonthRule())
        {
            case FIXED:
                if ((calendar.get(Calendar.MONTH) + 1) != rule.getMonthNum())
                {
                    return false;
                }
                break;
            case EVEN:
                if (!isEvenMonth(calendar))
                {
                    return false;
                }
                break;
            case ODD:
                if (isEvenMonth(calendar))
                {
                    return false;
                }
                break;
            default:
                break;
        }
        //noinspection RedundantIfStatement
        if (rule.getYearRule() == YearRule.FIXED && calendar.get(Calendar.YEAR) != rule.getYear())
        {
            return false;
        }
        return true;
    }

    /**
     * Strict comparison: landing exactly on the start instant counts as not yet moved, so the
     * input instant itself is never returned.
     */
    private boolean isAdjusted(Calendar calendar)
    {
        if (forward)
        {
            return start < calendar.getTimeInMillis();
        }
        else
        {
            return start > calendar.getTimeInMillis();
        }
    }

    /**
     * Forces every FIXED field onto the calendar, from year down to day. When a coarser field
     * jumps, the finer fields that are not fixed are reset to the first (forward) or last
     * (backward) value of their range, so the search restarts at the edge of the new year or
     * month. Fixed finer fields are set by the later blocks anyway.
     */
    private void handleFixed(Calendar calendar)
    {
        if (rule.getYearRule() == YearRule.FIXED && //kinda crazy to to bump to fixed year with other than fixed month or day rules...
                calendar.get(Calendar.YEAR) != rule.getYear())
        {
            calendar.set(Calendar.YEAR, rule.getYear());
            if (rule.getMonthRule() != MonthRule.FIXED)
            {
                calendar.set(Calendar.MONTH,
                        forward ?
                                calendar.getActualMinimum(Calendar.MONTH) :
                                calendar.getActualMaximum(Calendar.MONTH));
                if (rule.getDayRule() != DayRule.FIXED)
                {
                    calendar.set(Calendar.DAY_OF_MONTH,
                            forward ?
                                    calendar.getActualMinimum(Calendar.DAY_OF_MONTH) :
                                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }
        }
        if (rule.getMonthRule() == MonthRule.FIXED && calendar.get(Calendar.MONTH) + 1 != rule.getMonthNum())
        {
            calendar.set(Calendar.MONTH, rule.getMonthNum() - 1);
            if (rule.getDayRule() != DayRule.FIXED)                                    //kinda crazy to bump up fixed months without updated a fixed day
            {
                calendar.set(Calendar.DAY_OF_MONTH,
                        forward ?
                                calendar.getActualMinimum(Calendar.DAY_OF_MONTH) :
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }
        if (rule.getDayRule() == DayRule.FIXED)
        {
            calendar.set(Calendar.DAY_OF_MONTH, rule.getDay());
        }
    }

    /**
     * A FIXED year is already placed by handleFixed, so only ANY can move here, by one year and
     * only if the calendar has not yet passed the start.
     */
    private void adjustYear(Calendar calendar)
    {
        switch (rule.getYearRule())
        {
            case ANY:
                if (!isAdjusted(calendar))
                {
                    doYearAdjustment(calendar, 1);
                }
                break;
            case FIXED:
            default:
                break;
        }
    }

    /**
     * After the year moves, a month that is not fixed is brought to January (forward) or December
     * (backward) through doMonthAdjustment, which also resets the day. Forward from October (MONTH
     * 9), monthAmount is 0 - 9 = -9, which gives January. Backward, it is 9 - 11 = -2, which
     * doMonthAdjustment negates to +2, giving December.
     */
    private void doYearAdjustment(Calendar calendar, int amount)
    {
        calendar.add(Calendar.YEAR, forward ?
                amount :
                -amount);
        if (rule.getMonthRule() != MonthRule.FIXED)
        {
            int monthAmount;
            if (forward)
            {
                monthAmount = calendar.getActualMinimum(Calendar.MONTH) - calendar.get(Calendar.MONTH);
            }
            else
            {
                monthAmount = calendar.get(Calendar.MONTH) - calendar.getActualMaximum(Calendar.MONTH);
            }
            doMonthAdjustment(calendar, monthAmount);
        }
    }

    /**
     * EVEN and ODD keep the month when the calendar is past the start and already has the wanted
     * parity. Otherwise they move 2 months from a month of the wanted parity and 1 from the other,
     * so the result has the wanted parity. ANY moves one month only while the start has not been
     * passed; FIXED is left to handleFixed.
     */
    private void adjustMonth(Calendar calendar)
    {
        switch (rule.getMonthRule())
        {
            case EVEN:
                if (isAdjusted(calendar) && isEvenMonth(calendar))
                {
                    break;
                }
                doMonthAdjustment(calendar, isEvenMonth(calendar) ? 2 : 1);
                break;
            case ODD:
                if (isAdjusted(calendar) && !isEvenMonth(calendar))
                {
                    break;
                }
                doMonthAdjustment(calendar, isEvenMonth(calendar) ? 1 : 2);
                break;
            case ANY:
                if (!isAdjusted(calendar))
                {
                    doMonthAdjustment(calendar, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For example, February is MONTH 1 and counts as even, matching its 1-based number 2.
     */
    private boolean isEvenMonth(Calendar calendar)   //Java months are 0-based
    {
        return calendar.get(Calendar.MONTH) % 2 == 1;
    }

    /**
     * For a FIXED day, months too short for that day are skipped: by 2 under EVEN or ODD so the
     * parity is kept, else by 1. For example, day 31 under EVEN going forward from February skips
     * April and June (30 days each) and lands on 31 August. Other day rules restart at the first
     * or last day of the month, depending on the direction.
     */
    private void doMonthAdjustment(Calendar calendar, int amount)
    {
        calendar.add(Calendar.MONTH, forward ?
                amount :
                -amount);
        if (rule.getDayRule() == DayRule.FIXED)
        {
            int day = rule.getDay();
            int iterAmount = rule.getMonthRule() == MonthRule.EVEN || rule.getMonthRule() == MonthRule.ODD ?
                    2 :
                    1;
            while (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < day)
            {
                calendar.add(Calendar.MONTH, forward ?
                        iterAmount :
                        -iterAmount);
            }
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }
        else
        {
            calendar.set(Calendar.DAY_OF_MONTH,
                    forward ?
                            calendar.getActualMinimum(Calendar.DAY_OF_MONTH) :
                            calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * LAST_OF_MONTH jumps to the month's last day regardless of direction or start. DAY_OF_WEEK
     * keeps a date that is already past the start and on the right weekday; otherwise it steps at
     * least one day in the search direction until the weekday matches. ANY steps a single day only
     * while the start has not been passed.
     */
    private void adjustDay(Calendar calendar)
    {
        switch (rule.getDayRule())
        {
            case LAST_OF_MONTH:
                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                break;
            case DAY_OF_WEEK:
                if (isAdjusted(calendar) &&
                        CJDateContent.getCompatibleDayOfWeek(calendar) == rule.getDayOfWeekNumber())
                {
                    break;
                }
                do
                {
                    calendar.add(Calendar.DAY_OF_YEAR, forward ?
                            1 :
                            - 1);
                }
                while (CJDateContent.getCompatibleDayOfWeek(calendar) != rule.getDayOfWeekNumber());
                break;
            case ANY:
                if (!isAdjusted(calendar))
                {
                    calendar.add(Calendar.DAY_OF_YEAR, forward ?
                            1 :
                            - 1);
                }
                break;
            case FIXED:
            default:
                break;
        }
    }
}
