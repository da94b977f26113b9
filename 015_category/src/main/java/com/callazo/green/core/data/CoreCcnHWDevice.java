package com.callazo.green.core.data;

/**
 * A hardware device on CCN: a device node with its CCN element number in the hidden child
 * "~ccnelement".
 */
public class CoreCcnHWDevice extends CoreHWDevice {
    static final String CCN_ELEMENT_CHILD = "~ccnelement";

    CoreCcnHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Whether the device is to be discovered again (its NEEDS_DISCOVERY attribute is true). */
    public boolean isMarkedForDiscovery() {
        return getBooleanAttribute(NEEDS_DISCOVERY);
    }
}
