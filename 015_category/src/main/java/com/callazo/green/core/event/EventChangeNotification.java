package com.callazo.green.core.event;

/**
 * Tells a range of shown events that a record changed: type 0 added, 1 removed, 5 and 6 the old and
 * the new state of a changed record, 4 all records must be read again. previousId and nextId place the record among its neighbours once
 * the receiver knows them (0 for none).
 */
public class EventChangeNotification {
    public final CoreEventRecordUnmodifiable record;
    public final int type;
    public long previousId;
    public long nextId;

    public EventChangeNotification(CoreEventRecordUnmodifiable record, int type) {
        this.record = record;
        this.type = type;
    }
}
