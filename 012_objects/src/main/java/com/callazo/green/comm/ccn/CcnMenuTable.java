package com.callazo.green.comm.ccn;

/**
 * The menu table of a CCN device: the entries of its display menu, one point per entry (the
 * table it opens as its name, its title as its description).
 */
public class CcnMenuTable extends CcnTable {
    public static final int TYPE = 0x99;

    CcnMenuTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getName());
        for (CcnPoint point : getPoints())
            text.append("\r\n  ").append(point.getDescription()).append(" -> ").append(point.getName());
        return text.toString();
    }
}
