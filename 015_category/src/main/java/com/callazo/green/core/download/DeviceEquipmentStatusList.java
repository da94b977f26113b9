package com.callazo.green.core.download;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The devices and equipment that have a status (see DeviceEquipmentStatus).
 */
public class DeviceEquipmentStatusList {
    /** The hidden child holding a node's status letter. */
    public static final String STATUS_CHILD = "~status";

    private DeviceEquipmentStatusList() {
    }

    /** One entry "path: STATUS" for each node with a known status, in path order. */
    public static List<String> enumStatusMap() {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(STATUS_CHILD).entrySet()) {
            DeviceEquipmentStatus status = DeviceEquipmentStatus.forLetter(entry.getValue());
            if (status != null)
                entries.add(entry.getKey() + ": " + status);
        }
        return entries;
    }
}
