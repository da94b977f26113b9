package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on the points of CMnet equipment.
 */
public class CMnetPointUtility {
    private CMnetPointUtility() {
    }

    /** The node's value as a number; the default when it is empty or no number. */
    public static int getIntValue(CoreNode node, int defaultValue) {
        try {
            return Integer.parseInt(node.getValueString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The microblocks (points and alerts, category 64) anywhere in the equipment, in path order. */
    public static List<MicroblockAdapter> findCMnetPointsAndAlerts(CoreCMnetEquipmentNode equipment) {
        List<MicroblockAdapter> adapters = new ArrayList<MicroblockAdapter>();
        collect(equipment, adapters);
        return adapters;
    }

    private static void collect(CoreNode node, List<MicroblockAdapter> adapters) {
        for (CoreNode child : node.getChildren()) {
            if (child.isInCategory(BACnetMicroblockAdapter.MICROBLOCK_CATEGORY))
                adapters.add(new MicroblockAdapter(child));
            collect(child, adapters);
        }
    }
}
