/*
 * Spring configuration that exposes the date and time value classes as prototype beans built from
 * constructor arguments. Each lookup creates a new instance and passes its arguments through
 * unchanged. The date rule and time rule beans take a rule enum plus a value for each field, while
 * the simple date and simple time beans take plain field values.
 */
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DateTimeConfig
{
    @Bean@Scope("prototype")
    public DateRule dateRule(@NotNull YearRule yearRule, int year, @NotNull MonthRule monthRule, @NotNull Month month, @NotNull DayRule dayRule, int day, @Nullable DayOfWeek dayOfWeek)
    {
        return new DateRuleImpl(yearRule, year, monthRule, month, dayRule, day, dayOfWeek);
    }

    @Bean@Scope("prototype")
    public SimpleDate simpleDate(int year, @NotNull Month month, int day)
    {
        return new SimpleDateImpl(year, month, day);
    }

    @Bean@Scope("prototype")
    public TimeRule timeRule(@NotNull AnyRule hourRule, int hour, @NotNull AnyRule minuteRule, int minute, @NotNull AnyRule secondRule, int second, @NotNull AnyRule hundredthRule, int hundredth)
    {
        return new TimeRuleImpl(hourRule, hour, minuteRule, minute, secondRule, second, hundredthRule, hundredth);
    }

    @Bean@Scope("prototype")
    public SimpleTime simpleTime(int hour, int minute, int second, int hundredth)
    {
        return new SimpleTimeImpl(hour, minute, second, hundredth);
    }
}
