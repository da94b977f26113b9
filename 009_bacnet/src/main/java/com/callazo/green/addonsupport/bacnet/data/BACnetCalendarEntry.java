package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * A BACnetCalendarEntry: a date, a date range or a week-and-day pattern. An entry read from a
 * device in a form this class cannot hold has the choice {@code unsupported} and no value.
 */
public class BACnetCalendarEntry implements BACnetAny {
    public enum Choice { date, dateRange, weekNDay, unsupported }

    private final Choice choice;
    private final BACnetAny value;

    public BACnetCalendarEntry(BACnetDate date) {
        this(Choice.date, date);
    }

    public BACnetCalendarEntry(BACnetDateRange dateRange) {
        this(Choice.dateRange, dateRange);
    }

    public BACnetCalendarEntry(BACnetWeekNDay weekNDay) {
        this(Choice.weekNDay, weekNDay);
    }

    /** An entry whose content could not be kept. */
    public BACnetCalendarEntry(Void unsupported) {
        this(Choice.unsupported, null);
    }

    private BACnetCalendarEntry(Choice choice, BACnetAny value) {
        this.choice = choice;
        this.value = value;
    }

    public Choice getChoice() {
        return choice;
    }

    public BACnetDate getDate() {
        return choice == Choice.date ? (BACnetDate) value : null;
    }

    public BACnetDateRange getDateRange() {
        return choice == Choice.dateRange ? (BACnetDateRange) value : null;
    }

    public BACnetWeekNDay getWeekNDay() {
        return choice == Choice.weekNDay ? (BACnetWeekNDay) value : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetCalendarEntry)) return false;
        BACnetCalendarEntry e = (BACnetCalendarEntry) o;
        return choice == e.choice && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(choice, value);
    }

    @Override
    public String toString() {
        return "BACnetCalendarEntry{" + choice + "=" + value + '}';
    }
}
