/*
 * Bundles when a schedule's special event applies, its list of time/value changes and its
 * priority. The period is either an inline calendar entry or a reference to a calendar object,
 * depending on the constructor used; periodChoice records which, and the other field stays null.
 * Equality, hashing and text cover every field, so events that differ only in priority are
 * distinct.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * A BACnetSpecialEvent of a schedule: when it applies (a calendar entry or a reference to a
 * calendar object), the time/value changes and the event priority (1 highest to 16).
 */
public class BACnetSpecialEvent implements BACnetAny {
    public enum PeriodChoice { period, periodReference }

    /**
     * This is set once by the constructor; check it before calling getPeriod or
     * getPeriodReference, because the form not chosen returns null.
     */
    private final PeriodChoice periodChoice;
    private final BACnetCalendarEntry period;
    private final BACnetObjectIdentifier periodReference;
    private final BACnetList<BACnetTimeValue> timeValues;
    private final BACnetUnsigned eventPriority;

    public BACnetSpecialEvent(BACnetCalendarEntry period, BACnetList<BACnetTimeValue> timeValues, BACnetUnsigned eventPriority) {
        this.periodChoice = PeriodChoice.period;
        this.period = period;
        this.periodReference = null;
        this.timeValues = timeValues;
        this.eventPriority = eventPriority;
    }

    public BACnetSpecialEvent(BACnetObjectIdentifier periodReference, BACnetList<BACnetTimeValue> timeValues, BACnetUnsigned eventPriority) {
        this.periodChoice = PeriodChoice.periodReference;
        this.period = null;
        this.periodReference = periodReference;
        this.timeValues = timeValues;
        this.eventPriority = eventPriority;
    }

    public PeriodChoice getPeriodChoice() {
        return periodChoice;
    }

    public BACnetCalendarEntry getPeriod() {
        return period;
    }

    public BACnetObjectIdentifier getPeriodReference() {
        return periodReference;
    }

    public BACnetList<BACnetTimeValue> getTimeValues() {
        return timeValues;
    }

    public BACnetUnsigned getEventPriority() {
        return eventPriority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetSpecialEvent)) return false;
        BACnetSpecialEvent e = (BACnetSpecialEvent) o;
        // Comparing periodChoice first keeps an inline entry and a reference apart, even when both
        // period fields end up null.
        return periodChoice == e.periodChoice && Objects.equals(period, e.period) && Objects.equals(periodReference, e.periodReference)
                && Objects.equals(timeValues, e.timeValues) && Objects.equals(eventPriority, e.eventPriority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(periodChoice, period, periodReference, timeValues, eventPriority);
    }

    @Override
    public String toString() {
        // Prints whichever period form is set, falling back to the reference when the inline entry
        // is null.
        return "BACnetSpecialEvent{" + (period != null ? period : periodReference) + ", " + timeValues + ", priority " + eventPriority + '}';
    }
}
