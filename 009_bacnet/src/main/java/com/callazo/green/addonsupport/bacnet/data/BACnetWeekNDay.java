/*
 * Holds a month, week-of-month and day-of-week pattern, each part as a rule plus a number or day
 * that counts only when the rule is FIXED. Equality, hashing and text all ignore the number of any
 * part whose rule is not FIXED, so the three stay consistent with each other. The constructor
 * stores its arguments without checks.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;

import java.util.Objects;

/**
 * A BACnetWeekNDay: month (fixed, any, odd or even), week of the month (fixed 1 to 5, any or the
 * last seven days) and day of week (fixed or any). A number whose rule is not FIXED carries no
 * meaning.
 */
public class BACnetWeekNDay implements BACnetAny {
    private final MonthRule monthRule;
    private final int monthNumber;
    private final WeekRule weekRule;
    private final int weekNumber;
    private final AnyRule dayOfWeekRule;
    private final DayOfWeek dayOfWeek;

    public BACnetWeekNDay(MonthRule monthRule, int monthNumber, WeekRule weekRule, int weekNumber, AnyRule dayOfWeekRule, DayOfWeek dayOfWeek) {
        this.monthRule = monthRule;
        this.monthNumber = monthNumber;
        this.weekRule = weekRule;
        this.weekNumber = weekNumber;
        this.dayOfWeekRule = dayOfWeekRule;
        this.dayOfWeek = dayOfWeek;
    }

    public MonthRule getMonthRule() {
        return monthRule;
    }

    public int getMonthNumber() {
        return monthNumber;
    }

    public WeekRule getWeekRule() {
        return weekRule;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public AnyRule getDayOfWeekRule() {
        return dayOfWeekRule;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetWeekNDay)) return false;
        BACnetWeekNDay w = (BACnetWeekNDay) o;
        // Each part compares its rule first and its number or day only when that rule is FIXED, so
        // month (ANY, 3) and month (ANY, 7) match.
        return monthRule == w.monthRule && (monthRule != MonthRule.FIXED || monthNumber == w.monthNumber)
                && weekRule == w.weekRule && (weekRule != WeekRule.FIXED || weekNumber == w.weekNumber)
                && dayOfWeekRule == w.dayOfWeekRule && (dayOfWeekRule != AnyRule.FIXED || dayOfWeek == w.dayOfWeek);
    }

    @Override
    public int hashCode() {
        // Unused numbers are replaced by 0 and an unused day by null, so objects that equals
        // treats as the same also hash the same.
        return Objects.hash(monthRule, monthRule == MonthRule.FIXED ? monthNumber : 0, weekRule, weekRule == WeekRule.FIXED ? weekNumber : 0,
                dayOfWeekRule, dayOfWeekRule == AnyRule.FIXED ? dayOfWeek : null);
    }

    @Override
    public String toString() {
        // Prints the number or day when the rule is FIXED and otherwise the rule's name, such as
        // month=ODD.
        return "BACnetWeekNDay{month=" + (monthRule == MonthRule.FIXED ? monthNumber : monthRule)
                + ", week=" + (weekRule == WeekRule.FIXED ? weekNumber : weekRule)
                + ", day=" + (dayOfWeekRule == AnyRule.FIXED ? dayOfWeek : dayOfWeekRule) + '}';
    }
}
