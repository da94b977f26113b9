package com.callazo.green.core.data;

/**
 * A hardware device on CCN: a device node with its CCN element number in the hidden child
 * "~ccnelement".
 */
public class CoreCcnHWDevice extends CoreHWDevice {
    static final String CCN_ELEMENT_CHILD = "~ccnelement";

    /** The node type of a CCN device: it lies in a CCN group, with its bus and element number (see getBusNumber, getMacAddress). */
    static final short NODE_TYPE_CCN_DEVICE = 601;

    CoreCcnHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The number of the CCN bus the device is on (its NETWORK_NUMBER); -1 when it has none. */
    public int getBusNumber() {
        return getIntAttribute(NETWORK_NUMBER);
    }

    /** The device's element number on its bus (its MAC_ADDRESS); -1 when it has none. */
    public int getMacAddress() {
        return getIntAttribute(MAC_ADDRESS);
    }

    /** The device's CCN address: its bus and element number. */
    public com.callazo.green.comm.ccn.CcnAddress getCcnAddress() {
        return new com.callazo.green.comm.ccn.CcnAddress(getBusNumber(), getMacAddress());
    }

    /** Whether the device is to be discovered again (its NEEDS_DISCOVERY attribute is true). */
    public boolean isMarkedForDiscovery() {
        return getBooleanAttribute(NEEDS_DISCOVERY);
    }
}
