/*
 * Wraps a time rule so that a time of day, possibly with wildcard parts, can be passed as a BACnet
 * value; equality, hashing and text come from the rule.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Time; its parts may be wildcards, so it holds a time rule.
 */
public class BACnetTime implements BACnetAny {
    private final TimeRule timeRule;

    /**
     * The rule must not be null, since equals and hashCode call it directly.
     */
    public BACnetTime(@NotNull TimeRule timeRule) {
        this.timeRule = timeRule;
    }

    @NotNull
    public TimeRule getTimeRule() {
        return timeRule;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetTime && timeRule.equals(((BACnetTime) o).timeRule);
    }

    @Override
    public int hashCode() {
        return timeRule.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetTime{" + timeRule + '}';
    }
}
