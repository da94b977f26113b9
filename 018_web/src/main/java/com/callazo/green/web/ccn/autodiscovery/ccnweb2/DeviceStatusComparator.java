package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import java.util.Comparator;

/**
 * Sorts the State column of the discovered devices (the names of UICcnDiscoveryState) in the order
 * of the states; a value that names no state sorts last.
 */
public class DeviceStatusComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        return Integer.compare(order(o1), order(o2));
    }

    private static int order(Object state) {
        try {
            return UICcnDiscoveryState.valueOf(String.valueOf(state)).ordinal();
        } catch (IllegalArgumentException e) {
            return UICcnDiscoveryState.values().length;
        }
    }
}
