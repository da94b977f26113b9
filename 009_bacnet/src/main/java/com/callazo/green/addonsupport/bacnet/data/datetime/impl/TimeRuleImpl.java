/*
 * A time pattern in which each of hour, minute, second and hundredths is either a FIXED value or a
 * wildcard rule; DateUtil.toTimeRule builds it from CJTimeContent, where 255 marks ANY, and
 * DateUtil.toCJTimeContent maps it back. The number stored alongside a non-FIXED rule is kept but
 * hidden: the value getters throw for such fields, and equals, hashCode and toString ignore it, so
 * two ANY hours holding different numbers count as the same rule. When all four rules are FIXED,
 * toSimpleTime turns the rule into a SimpleTimeImpl.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;

import org.jetbrains.annotations.NotNull;

public class TimeRuleImpl implements TimeRule {
    /**
     * Each rule field decides whether the int after it means anything; the int is read only when
     * its rule is FIXED.
     */
    @NotNull private final AnyRule hourRule;
    private final int hour;
    @NotNull private final AnyRule minuteRule;
    private final int minute;
    @NotNull private final AnyRule secondRule;
    private final int second;
    @NotNull private final AnyRule hundredthRule;
    private final int hundredth;

    /**
     * Values are stored without range checks; DateUtil.toTimeRule passes 255 together with ANY,
     * and that number is then never exposed.
     */
    public TimeRuleImpl(@NotNull AnyRule hourRule, int hour, @NotNull AnyRule minuteRule, int minute,
                        @NotNull AnyRule secondRule, int second, @NotNull AnyRule hundredthRule, int hundredth) {
        this.hourRule = hourRule;
        this.hour = hour;
        this.minuteRule = minuteRule;
        this.minute = minute;
        this.secondRule = secondRule;
        this.second = second;
        this.hundredthRule = hundredthRule;
        this.hundredth = hundredth;
    }

    @Override
    public int getHour() throws UnsupportedOperationException {
        // Callers must check getHourRule before reading the value; DateUtil.toCJTimeContent does
        // so and substitutes 255 for ANY. The other three getters follow the same guard.
        if (hourRule != AnyRule.FIXED) {
            throw new UnsupportedOperationException("Cannot call getHour if hour has a rule other than FIXED");
        }
        return hour;
    }

    @Override
    public int getMinute() throws UnsupportedOperationException {
        if (minuteRule != AnyRule.FIXED) {
            throw new UnsupportedOperationException("Cannot call getMinute if minute has a rule other than FIXED");
        }
        return minute;
    }

    @Override
    public int getSecond() throws UnsupportedOperationException {
        if (secondRule != AnyRule.FIXED) {
            throw new UnsupportedOperationException("Cannot call getSecond if second has a rule other than FIXED");
        }
        return second;
    }

    @Override
    public int getHundredth() throws UnsupportedOperationException {
        if (hundredthRule != AnyRule.FIXED) {
            throw new UnsupportedOperationException("Cannot call getHundredth if hundredth has a rule other than FIXED");
        }
        return hundredth;
    }

    @Override
    @NotNull
    public AnyRule getHourRule() {
        return hourRule;
    }

    @Override
    @NotNull
    public AnyRule getMinuteRule() {
        return minuteRule;
    }

    @Override
    @NotNull
    public AnyRule getSecondRule() {
        return secondRule;
    }

    @Override
    @NotNull
    public AnyRule getHundredthRule() {
        return hundredthRule;
    }

    /**
     * True only when all four rules are FIXED; a single wildcard field, such as ANY seconds, makes
     * the time non-simple.
     */
    public boolean isSimpleTime() {
        return hourRule == AnyRule.FIXED && minuteRule == AnyRule.FIXED && secondRule == AnyRule.FIXED && hundredthRule == AnyRule.FIXED;
    }

    @NotNull
    public SimpleTime toSimpleTime() throws UnsupportedOperationException {
        if (!isSimpleTime()) {
            throw new UnsupportedOperationException("TimeRule (" + toString() + ") is not simple and cannot be converted to a SimpleTime");
        }
        // The getters cannot throw here because the check above has just confirmed every rule is
        // FIXED.
        return new SimpleTimeImpl(getHour(), getMinute(), getSecond(), getHundredth());
    }

    @Override
    public String toString() {
        // Wildcard fields print their rule in place of the stored number, e.g. hour=ANY,
        // minute=30.
        return "TimeRuleImpl{" +
               "hour=" + (hourRule == AnyRule.FIXED ? hour : hourRule) +
               ", minute=" + (minuteRule == AnyRule.FIXED ? minute : minuteRule) +
               ", second=" + (secondRule == AnyRule.FIXED ? second : secondRule) +
               ", hundredth=" + (hundredthRule == AnyRule.FIXED ? hundredth : hundredthRule) +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TimeRuleImpl timeRule = (TimeRuleImpl) o;

        // Each field compares its rule first and its value only when FIXED: (ANY, 255) equals
        // (ANY, 0), while (FIXED, 8) differs from (FIXED, 9).
        if (hourRule != timeRule.hourRule) {
            return false;
        }
        if (hourRule == AnyRule.FIXED && hour != timeRule.hour) {
            return false;
        }

        if (minuteRule != timeRule.minuteRule) {
            return false;
        }
        if (minuteRule == AnyRule.FIXED && minute != timeRule.minute) {
            return false;
        }

        if (secondRule != timeRule.secondRule) {
            return false;
        }
        if (secondRule == AnyRule.FIXED && second != timeRule.second) {
            return false;
        }

        if (hundredthRule != timeRule.hundredthRule) {
            return false;
        }
        if (hundredthRule == AnyRule.FIXED && hundredth != timeRule.hundredth) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by mixing in a value only for FIXED fields, so rules that differ only in
        // a hidden wildcard number hash alike; enum hash codes are identity-based, so the result
        // can change between JVM runs.
        int result = hourRule.hashCode();
        if (hourRule == AnyRule.FIXED) {
            result = 31 * result + hour;
        }
        result = 31 * result + minuteRule.hashCode();
        if (minuteRule == AnyRule.FIXED) {
            result = 31 * result + minute;
        }
        result = 31 * result + secondRule.hashCode();
        if (secondRule == AnyRule.FIXED) {
            result = 31 * result + second;
        }
        result = 31 * result + hundredthRule.hashCode();
        if (hundredthRule == AnyRule.FIXED) {
            result = 31 * result + hundredth;
        }
        return result;
    }
}
