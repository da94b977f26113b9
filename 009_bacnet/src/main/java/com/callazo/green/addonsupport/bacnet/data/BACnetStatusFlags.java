/*
 * Holds the four status flags as separate booleans; equality compares all four, and the hash packs
 * them into a four-bit number.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * BACnetStatusFlags: in-alarm, fault, overridden and out-of-service, in that bit order.
 */
public class BACnetStatusFlags implements BACnetAny {
    private final boolean inAlarm;
    private final boolean fault;
    private final boolean overridden;
    private final boolean outOfService;

    public BACnetStatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
        this.inAlarm = inAlarm;
        this.fault = fault;
        this.overridden = overridden;
        this.outOfService = outOfService;
    }

    public boolean isInAlarm() {
        return inAlarm;
    }

    public boolean isFault() {
        return fault;
    }

    public boolean isOverridden() {
        return overridden;
    }

    public boolean isOutOfService() {
        return outOfService;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetStatusFlags)) return false;
        BACnetStatusFlags f = (BACnetStatusFlags) o;
        // All four flags must match; no flag is left out or masked in the comparison.
        return inAlarm == f.inAlarm && fault == f.fault && overridden == f.overridden && outOfService == f.outOfService;
    }

    @Override
    public int hashCode() {
        // Each flag has its own bit, with inAlarm highest, so the hash runs from 0 to 15 and
        // differs for every combination; for example, fault and outOfService set give 4 | 1 = 5.
        return (inAlarm ? 8 : 0) | (fault ? 4 : 0) | (overridden ? 2 : 0) | (outOfService ? 1 : 0);
    }

    @Override
    public String toString() {
        return "BACnetStatusFlags{inAlarm=" + inAlarm + ", fault=" + fault + ", overridden=" + overridden + ", outOfService=" + outOfService + '}';
    }
}
