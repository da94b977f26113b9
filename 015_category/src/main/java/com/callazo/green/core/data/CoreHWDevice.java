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

    /**
     * Whether the device can be a BBMD: it is a BACnet device whose MAC address is a BACnet/IP
     * address.
     */
    public boolean isCapableOfBBMD() {
        if (!(this instanceof CoreBACnetHWDevice))
            return false;
        try {
            com.callazo.green.common.comm.CJCommUtility.parseMacAddressString(getAttribute(MAC_ADDRESS), com.callazo.green.common.comm.MediaType.BACNET_IP, 47808);
            return true;
        } catch (com.callazo.green.common.CJException e) {
            return false;
        }
    }

    /** The device's BACnet device id as text, e.g. "8:1234" (its hidden child "~deviceid"); "" when it has none. */
    public String getDeviceId() {
        String id = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/" + CoreBACnetHWDevice.DEVICE_ID_CHILD);
        return id == null ? "" : id.trim();
    }
}
