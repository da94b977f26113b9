/*
 * Wraps the ordered list of time/value changes for one day; equality and hashing delegate to that
 * list.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetDailySchedule: the time/value changes of one day.
 */
public class BACnetDailySchedule implements BACnetAny {
    private final BACnetList<BACnetTimeValue> timeValues;

    public BACnetDailySchedule(BACnetList<BACnetTimeValue> timeValues) {
        this.timeValues = timeValues;
    }

    public BACnetList<BACnetTimeValue> getTimeValues() {
        return timeValues;
    }

    @Override
    public boolean equals(Object o) {
        // The list's AbstractList equality compares elements in order, so the same changes listed
        // in another order make a different schedule.
        return o instanceof BACnetDailySchedule && timeValues.equals(((BACnetDailySchedule) o).timeValues);
    }

    @Override
    public int hashCode() {
        return timeValues.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetDailySchedule{" + timeValues + '}';
    }
}
