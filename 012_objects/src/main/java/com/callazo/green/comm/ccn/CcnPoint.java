package com.callazo.green.comm.ccn;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One point (a row) of a CCN table: its name, description, value as the device shows it, units,
 * the limits of its value, and, for a point that can be forced, its variable number on the device.
 */
public class CcnPoint {
    private static final int FORCIBLE = 1;
    private static final int FORCED = 2;

    private final String name;
    private final String description;
    private final String value;
    private final String units;
    private final int varNumber;
    private final int flags;
    private final String lowLimit;
    private final String highLimit;

    public CcnPoint(String name, String description, String value, String units, int varNumber, boolean forcible,
                    boolean forced, String lowLimit, String highLimit) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.units = units;
        this.varNumber = varNumber;
        this.flags = (forcible ? FORCIBLE : 0) | (forced ? FORCED : 0);
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    /** The value, followed by its units when withUnits is set and it has any. */
    public String getValue(boolean withUnits) {
        return withUnits && units.length() > 0 ? value + " " + units : value;
    }

    public String getUnits() {
        return units;
    }

    /** The number the device forces the point by; 0 when it cannot be forced. */
    public int getVarNumber() {
        return varNumber;
    }

    public boolean isForcible() {
        return (flags & FORCIBLE) != 0;
    }

    /** Whether a force holds the value. */
    public boolean isForced() {
        return (flags & FORCED) != 0;
    }

    public String getLowLimit() {
        return lowLimit;
    }

    public String getHighLimit() {
        return highLimit;
    }

    /** Writes the point as a table block carries it. */
    public void write(CcnMessage.Writer out) {
        out.text(name).text(description).text(value).text(units).u8(varNumber).u8(flags).text(lowLimit).text(highLimit);
    }

    public static CcnPoint read(DataInputStream in) throws IOException {
        String name = in.readUTF();
        String description = in.readUTF();
        String value = in.readUTF();
        String units = in.readUTF();
        int varNumber = in.readUnsignedByte();
        int flags = in.readUnsignedByte();
        return new CcnPoint(name, description, value, units, varNumber, (flags & FORCIBLE) != 0, (flags & FORCED) != 0,
                in.readUTF(), in.readUTF());
    }

    @Override
    public String toString() {
        return name + " = " + getValue(true);
    }
}
