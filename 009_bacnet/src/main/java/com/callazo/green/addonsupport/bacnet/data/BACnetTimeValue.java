/*
 * Pairs a time with the value that takes effect at that time; lists of these make up daily
 * schedules and special events. Both parts are compared and hashed together.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetTimeValue: a time of day and the primitive value that holds from then on.
 */
public class BACnetTimeValue implements BACnetAny {
    private final BACnetTime time;
    private final BACnetAny value;

    /**
     * Either part may be null, since equals and hashCode go through Objects.
     */
    public BACnetTimeValue(BACnetTime time, BACnetAny value) {
        this.time = time;
        this.value = value;
    }

    public BACnetTime getTime() {
        return time;
    }

    public BACnetAny getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetTimeValue)) return false;
        BACnetTimeValue that = (BACnetTimeValue) o;
        return java.util.Objects.equals(time, that.time) && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(time, value);
    }

    @Override
    public String toString() {
        return "BACnetTimeValue{" + time + ", " + value + '}';
    }
}
