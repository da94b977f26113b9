package com.callazo.green.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event records of the core and the shown ranges of them that are told when records change.
 */
public class CoreEventRecordManager {
    private static final List<EventRangeListener> rangeListeners = new CopyOnWriteArrayList<EventRangeListener>();

    private CoreEventRecordManager() {
    }

    public static void registerRangeListener(EventRangeListener listener) {
        if (!rangeListeners.contains(listener))
            rangeListeners.add(listener);
    }

    public static void unregisterRangeListener(EventRangeListener listener) {
        rangeListeners.remove(listener);
    }
}
