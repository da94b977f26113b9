package com.callazo.green.core.data;

/**
 * Equipment on CMnet: equipment in a device on a CMnet network (see CoreCMnetHWDevice).
 */
public class CoreCMnetEquipmentNode extends CoreEquipmentNode {
    CoreCMnetEquipmentNode(CoreDataSession session, String path) {
        super(session, path);
    }
}
