package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

/**
 * A property of a node that watchers (see ChangeWatchContext) can be told about when it changes. A
 * property is kept as the node's attribute of the same key ("~" + key); it is announced with
 * ChangeWatchContext.propertyChanged by whoever changes what it depends on.
 */
public class ChangeProperty extends Constant {
    /** Whether a router's USB port may be used for communication. */
    public static final ChangeProperty USB_COMM_ENABLED = new ChangeProperty("usbcommenabled");
    /** Whether a router routes through its USB port. */
    public static final ChangeProperty USB_ROUTER_ENABLED = new ChangeProperty("usbrouterenabled");
    /** Whether a point is enabled. */
    public static final ChangeProperty POINT_ENABLED = new ChangeProperty("pointenabled");
    /** Whether a node is referred to by a group. */
    public static final ChangeProperty HAS_GROUP_REFERENCE = new ChangeProperty("hasgroupreference");

    private ChangeProperty(String key) {
        super(key);
    }

    /** The property of the node as text; null when the node does not have it. */
    public String getProperty(CoreNode node) {
        return node.getAttribute(NodeAttribute.lookup(toString()), null);
    }
}
