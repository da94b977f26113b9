package com.callazo.green.core.data;

/**
 * A node whose type is in an equipment category (see CoreNode.EQUIPMENT_CATEGORIES).
 */
public class CoreEquipmentNode extends CoreNode {
    CoreEquipmentNode(CoreDataSession session, String path) {
        super(session, path);
    }
}
