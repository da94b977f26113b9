/*
 * Immutable date rule in which the year, the month and the day are each either a fixed value or a
 * pattern given by its rule enum. All fields are stored as passed in. Year, month and day count
 * only under their FIXED rule, and dayOfWeek only under DAY_OF_WEEK. A getter for a value throws
 * UnsupportedOperationException unless its rule selects that value, and equals, hashCode and
 * toString likewise consider only the selected values. A rule whose three parts are all FIXED is a
 * simple date and converts to a SimpleDateImpl.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateRuleImpl implements DateRule
{
    @NotNull
    private final YearRule yearRule;
    /**
     * Meaningful only when yearRule is FIXED; otherwise it is ignored by equals, hashCode and
     * toString.
     */
    private final int year;
    @NotNull
    private final MonthRule monthRule;
    /**
     * Required to be non-null even when monthRule is not FIXED, in which case its value is
     * ignored.
     */
    @NotNull
    private final Month month;
    @NotNull
    private final DayRule dayRule;
    private final int day;
    /**
     * May be null unless dayRule is DAY_OF_WEEK.
     */
    @Nullable
    private final DayOfWeek dayOfWeek;

    public DateRuleImpl(@NotNull YearRule yearRule, int year, @NotNull MonthRule monthRule, @NotNull Month month, @NotNull DayRule dayRule, int day, @Nullable DayOfWeek dayOfWeek)
    {
        this.yearRule = yearRule;
        this.year = year;
        this.monthRule = monthRule;
        this.month = month;
        this.dayRule = dayRule;
        this.day = day;
        this.dayOfWeek = dayOfWeek;

        if (dayRule == DayRule.DAY_OF_WEEK)
        {
            // This check runs only when the JVM has assertions enabled; without them, a null
            // dayOfWeek is accepted here.
            assert (dayOfWeek != null);
        }
    }

    @Override
    public int getYear()
    {
        if (yearRule != YearRule.FIXED)
        {
            throw new UnsupportedOperationException("Cannot call getYear if year has a rule other than FIXED");
        }
        return year;
    }

    @NotNull
    @Override
    public Month getMonth()
    {
        if (monthRule != MonthRule.FIXED)
        {
            throw new UnsupportedOperationException("Cannot call getMonth if month has a rule other than FIXED");
        }
        return month;
    }

    @Override
    public int getMonthNum()
    {
        if (monthRule != MonthRule.FIXED)
        {
            throw new UnsupportedOperationException("Cannot call getMonthNum if month has a rule other than FIXED");
        }
        // DateRuleResolver compares this number with Calendar.MONTH + 1, so it is treated as
        // 1-based there.
        return month.getNum();
    }

    @Override
    public int getDay()
    {
        if (dayRule != DayRule.FIXED)
        {
            throw new UnsupportedOperationException("Cannot call getDay if day has a rule other than FIXED");
        }
        return day;
    }

    @NotNull
    @Override
    public DayOfWeek getDayOfWeek() throws UnsupportedOperationException
    {
        if (dayRule != DayRule.DAY_OF_WEEK)
        {
            throw new UnsupportedOperationException("Cannot call getDayOfWeek if day has a rule other than DAY_OF_WEEK");
        }
        assert (dayOfWeek != null);
        return dayOfWeek;
    }

    @Override
    public int getDayOfWeekNumber() throws UnsupportedOperationException
    {
        if (dayRule != DayRule.DAY_OF_WEEK)
        {
            throw new UnsupportedOperationException("Cannot call getDayOfWeekNumber if day has a rule other than DAY_OF_WEEK");
        }
        assert (dayOfWeek != null);
        return dayOfWeek.getNum();
    }

    @NotNull
    @Override
    public YearRule getYearRule()
    {
        return yearRule;
    }

    @NotNull
    @Override
    public MonthRule getMonthRule()
    {
        return monthRule;
    }

    @NotNull
    @Override
    public DayRule getDayRule()
    {
        return dayRule;
    }

    @Override
    public boolean isSimpleDate()
    {
        // True only when all three rules are FIXED, which is the one case toSimpleDate accepts.
        return yearRule == YearRule.FIXED &&
                monthRule == MonthRule.FIXED &&
                dayRule == DayRule.FIXED;
    }

    @NotNull
    @Override
    public SimpleDate toSimpleDate() throws UnsupportedOperationException
    {
        if (!isSimpleDate())
        {
            throw new UnsupportedOperationException("DateRule (" + toString() + ") is not simple and cannot be converted to a SimpleDate");
        }

        return new SimpleDateImpl(year, month, day);
    }

    @Override
    public String toString()
    {
        // Parts that are not selected print their rule instead of a value. For example, year ANY,
        // month FIXED and day LAST_OF_MONTH give year=ANY, the month value and day=LAST_OF_MONTH.
        // dayOfWeek is appended only under DAY_OF_WEEK.
        return "DateRuleImpl{" +
                "year=" + (yearRule == YearRule.FIXED ? year : yearRule) +
                ", month=" + (monthRule == MonthRule.FIXED ? month : monthRule) +
                ", day=" + (dayRule == DayRule.FIXED ? day : dayRule) +
                (dayRule == DayRule.DAY_OF_WEEK ? ", dayOfWeek=" + dayOfWeek : "") +
                '}';
    }

    /**
     * Two rules are equal when their three rule enums match and each selected value matches.
     * Values stored under a rule that does not select them are ignored, so two rules with yearRule
     * ANY but different unused year numbers compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateRuleImpl dateRule = (DateRuleImpl) o;

        //Checking year
        if (yearRule != dateRule.yearRule)
        {
            return false;
        }
        if (yearRule == YearRule.FIXED && year != dateRule.year)
        {
            return false;
        }

        //Checking day
        if (dayRule != dateRule.dayRule)
        {
            return false;
        }
        if (dayRule == DayRule.FIXED && day != dateRule.day)
        {
            return false;
        }
        if (dayRule == DayRule.DAY_OF_WEEK && dayOfWeek != dateRule.dayOfWeek)
        {
            return false;
        }

        //Checking month
        return monthRule == dateRule.monthRule && (monthRule != MonthRule.FIXED || month == dateRule.month);
    }

    @Override
    public int hashCode()
    {
        // A value is mixed in only when its rule selects it, mirroring equals, so equal rules hash
        // alike. For example, two ANY-year rules holding years 1999 and 2024 get the same hash.
        int result = yearRule.hashCode();
        if (yearRule == YearRule.FIXED)
        {
            result = 31 * result + year;
        }
        result = 31 * result + monthRule.hashCode();
        if (monthRule == MonthRule.FIXED)
        {
            result = 31 * result + month.hashCode();
        }
        result = 31 * result + dayRule.hashCode();
        if (dayRule == DayRule.FIXED)
        {
            result = 31 * result + day;
        }
        if (dayRule == DayRule.DAY_OF_WEEK)
        {
            result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
        }
        return result;
    }

}
