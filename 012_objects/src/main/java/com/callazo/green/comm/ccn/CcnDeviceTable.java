package com.callazo.green.comm.ccn;

/**
 * The device table of a CCN device: who the device is (its name DEVNAME and its PIC type PICTYPE,
 * the type of its control program) and its module status, one point per status value.
 */
public class CcnDeviceTable extends CcnTable {
    public static final int TYPE = 0x01;

    CcnDeviceTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    public String getDeviceName() {
        return valueOf("DEVNAME");
    }

    /** The PIC type of the device, which tells its decision points (see CcnProperties). */
    public String getUniqueId() {
        return valueOf("PICTYPE");
    }

    /** The module status: the device's address, then one line per status value. */
    public String modstat() {
        StringBuilder text = new StringBuilder("Module status of CCN device (" + getBus() + "," + getElement() + ")\r\n");
        for (CcnPoint point : getPoints())
            text.append("  ").append(point.getDescription()).append(" (").append(point.getName()).append("): ")
                    .append(point.getValue(true)).append("\r\n");
        return text.toString();
    }

    @Override
    public String toString() {
        return "(" + getBus() + "," + getElement() + ") " + getDeviceName() + " PIC type " + getUniqueId();
    }
}
