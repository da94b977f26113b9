package com.callazo.green.core.ccn;

import java.util.List;

/**
 * The CCN addresses a discovery scans: the buses from the start to the end bus and, on each, the
 * elements from the start to the end element (both ends included).
 */
public class AddressRange {
    private final int startBus;
    private final int endBus;
    private final int startElement;
    private final int endElement;

    public AddressRange(int startBus, int endBus, int startElement, int endElement) {
        this.startBus = startBus;
        this.endBus = endBus;
        this.startElement = startElement;
        this.endElement = endElement;
    }

    public int getStartBus() {
        return startBus;
    }

    public int getEndBus() {
        return endBus;
    }

    public int getStartElement() {
        return startElement;
    }

    public int getEndElement() {
        return endElement;
    }

    /** The number of addresses in the range; 0 when an end lies before its start. */
    public int getDeviceCount() {
        return Math.max(0, endBus - startBus + 1) * Math.max(0, endElement - startElement + 1);
    }

    /** The number of addresses of all the ranges (an address in two ranges counts twice). */
    public static int getScanRangeDeviceCount(List<AddressRange> ranges) {
        int count = 0;
        if (ranges != null)
            for (AddressRange range : ranges)
                count += range.getDeviceCount();
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AddressRange))
            return false;
        AddressRange r = (AddressRange) o;
        return r.startBus == startBus && r.endBus == endBus && r.startElement == startElement && r.endElement == endElement;
    }

    @Override
    public int hashCode() {
        return ((startBus * 31 + endBus) * 31 + startElement) * 31 + endElement;
    }

    @Override
    public String toString() {
        return startBus + "-" + endBus + "," + startElement + "-" + endElement;
    }
}
