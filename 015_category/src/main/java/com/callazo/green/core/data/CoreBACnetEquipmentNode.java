package com.callazo.green.core.data;

/**
 * Equipment on BACnet: equipment of node type 207, or equipment in a BACnet device (see
 * CoreBACnetHWDevice).
 */
public class CoreBACnetEquipmentNode extends CoreEquipmentNode {
    /** The node type of BACnet equipment. */
    static final short NODE_TYPE_BACNET_EQUIPMENT = 207;

    CoreBACnetEquipmentNode(CoreDataSession session, String path) {
        super(session, path);
    }
}
