package com.callazo.green.core.event;

/**
 * The system's event totals: records waiting for acknowledgement (critical and not) or for their
 * return to normal, and closed ones, as the event records (see CoreEventRecordManager) are now.
 */
public class EventInfo {
    private static final EventInfo info = new EventInfo();

    private EventInfo() {
    }

    public static EventInfo getInfo() {
        return info;
    }

    /** Counts the system's records: critical and non-critical ack pending, return pending, closed. */
    private static int[] count() {
        EventFilter all = new EventFilter();
        all.setIsOnGeoRoot(true);
        int[] counts = new int[4];
        for (CoreEventRecord record : CoreEventRecordManager.getRecords(all, 0)) {
            if (record.getAckPending())
                counts[record.getCritical() ? 0 : 1]++;
            if (record.getReturnPending())
                counts[2]++;
            if (record.getClosed())
                counts[3]++;
        }
        return counts;
    }

    public int getCriticalAckPending() {
        return count()[0];
    }

    public int getNonCriticalAckPending() {
        return count()[1];
    }

    public int getTotalAckPending() {
        int[] counts = count();
        return counts[0] + counts[1];
    }

    public int getTotalReturnPending() {
        return count()[2];
    }

    public int getTotalClosed() {
        return count()[3];
    }
}
