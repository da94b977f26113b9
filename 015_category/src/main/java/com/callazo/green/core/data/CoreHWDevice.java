package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node whose type is in the hardware device category (see CoreNode.DEVICE_CATEGORY). The
 * equipment a device runs is listed in its hidden child "~equipment" as comma-separated absolute
 * paths.
 */
public class CoreHWDevice extends CoreNode {
    static final String EQUIPMENT_CHILD = "~equipment";

    CoreHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The equipment the device runs; listed paths that name no equipment (any more) are left out. */
    public List<CoreEquipmentNode> getEquipment() {
        List<CoreEquipmentNode> equipment = new ArrayList<CoreEquipmentNode>();
        if (!hasChild(EQUIPMENT_CHILD))
            return equipment;
        String list;
        try {
            list = evalToNode(EQUIPMENT_CHILD).getValueString();
        } catch (CoreExpressionException e) {
            return equipment;
        }
        for (String item : list.split(",")) {
            String eqPath = item.trim();
            if (!eqPath.startsWith("/"))
                continue;
            CoreNode node = nodeAt(eqPath);
            if (node instanceof CoreEquipmentNode)
                equipment.add((CoreEquipmentNode) node);
        }
        return equipment;
    }
}
