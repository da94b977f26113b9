package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.List;

/**
 * Facts about the system that pages and tasks depend on.
 */
public class ConditionCheck {
    /** The node type of a network below a device (a router's own network). */
    static final short DEVICE_NETWORK_TYPE = 202;

    private ConditionCheck() {
    }

    /** Whether the geographic tree holds anything yet (any node that is not hidden). */
    public static boolean hasGeoContent() {
        List<String> children = CoreDatabaseServer.getChildPaths("/trees/geographic");
        for (String child : children) {
            if (!child.substring(child.lastIndexOf('/') + 1).startsWith("~"))
                return true;
        }
        return false;
    }

    /** Whether the device is a unitary (UNI) controller: one without a network of its own below it. */
    public static boolean isUniDevice(CoreNode device) {
        return device.isInCategory(4096) && !device.hasChildrenOfType(DEVICE_NETWORK_TYPE);
    }
}
