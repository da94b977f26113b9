package com.callazo.green.core.data;

/**
 * The node of a BACnet object: it names the object in its hidden child "~objectid"
 * ("type:instance", see getObjectId).
 */
public class CoreBACnetObjectNode extends CoreObjectNode {
    CoreBACnetObjectNode(CoreDataSession session, String path) {
        super(session, path);
    }
}
