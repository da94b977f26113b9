/*
 * Combines a date and a time of day into one BACnet value; each part keeps its own wildcards, and
 * equality and hashing need both parts to match.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetDateTime: a date and a time.
 */
public class BACnetDateTime implements BACnetAny {
    private final BACnetDate date;
    private final BACnetTime time;

    public BACnetDateTime(BACnetDate date, BACnetTime time) {
        this.date = date;
        this.time = time;
    }

    public BACnetDate getDate() {
        return date;
    }

    public BACnetTime getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        // This is a null-safe comparison: a missing date or time equals only another missing one.
        if (!(o instanceof BACnetDateTime)) return false;
        BACnetDateTime that = (BACnetDateTime) o;
        return java.util.Objects.equals(date, that.date) && java.util.Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(date, time);
    }

    @Override
    public String toString() {
        return "BACnetDateTime{" + date + ", " + time + '}';
    }
}
