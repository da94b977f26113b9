/*
 * Pairs a start date and an end date into one BACnet value that is compared and hashed as a whole;
 * the constructor does not check that the start comes before the end.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetDateRange: a start date and an end date.
 */
public class BACnetDateRange implements BACnetAny {
    private final BACnetDate startDate;
    private final BACnetDate endDate;

    public BACnetDateRange(BACnetDate startDate, BACnetDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public BACnetDate getStartDate() {
        return startDate;
    }

    public BACnetDate getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets either end be null, and a null end matches only another null end.
        if (!(o instanceof BACnetDateRange)) return false;
        BACnetDateRange that = (BACnetDateRange) o;
        return java.util.Objects.equals(startDate, that.startDate) && java.util.Objects.equals(endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(startDate, endDate);
    }

    @Override
    public String toString() {
        return "BACnetDateRange{" + startDate + ", " + endDate + '}';
    }
}
