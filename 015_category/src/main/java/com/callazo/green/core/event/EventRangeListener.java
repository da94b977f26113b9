package com.callazo.green.core.event;

import java.util.List;

/**
 * A range of shown events that is told when event records change.
 */
public interface EventRangeListener {
    /** @param changes the EventChangeNotifications, in order */
    void changedRecords(List changes);
}
