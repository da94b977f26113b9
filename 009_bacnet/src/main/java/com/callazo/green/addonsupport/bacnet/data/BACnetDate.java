/*
 * Wraps a date rule so that a date, possibly with wildcard parts, can travel as a BACnet value;
 * equality, hashing and text all come from the rule.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Date; its parts may be wildcards, so it holds a date rule.
 */
public class BACnetDate implements BACnetAny {
    private final DateRule dateRule;

    /**
     * The rule must not be null, since equals and hashCode call it directly.
     */
    public BACnetDate(@NotNull DateRule dateRule) {
        this.dateRule = dateRule;
    }

    @NotNull
    public DateRule getDateRule() {
        return dateRule;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetDate && dateRule.equals(((BACnetDate) o).dateRule);
    }

    @Override
    public int hashCode() {
        return dateRule.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetDate{" + dateRule + '}';
    }
}
