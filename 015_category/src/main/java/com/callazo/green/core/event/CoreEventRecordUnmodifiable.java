package com.callazo.green.core.event;

import java.util.Date;

/**
 * An event (an alarm or other event of a point) as it is shown: read only. Records of one incident
 * (from the alarm to its return to normal) share the id of the incident's first record.
 */
public interface CoreEventRecordUnmodifiable {
    long getRecordID();

    long getIncidentStartRecordID();

    /** The reference name of the event's category. */
    String getCategory();

    /** The dbids of the locations from the system root down to the event's source. */
    long[] getLevels();

    boolean getAckPending();

    boolean getReturnPending();

    /** Whether this record needs nothing more (acknowledged and returned as required). */
    boolean getClosed();

    /** Whether the incident as a whole is closed. */
    boolean getIncidentClosed();

    /** When the incident was closed; null while it is open. */
    Date getIncidentClosedTime();

    Date getAckTime();

    Date getReturnTime();

    /** Where the record sorts in a to-do list (6 for nothing to do). */
    int getToDoSort();
}
