package com.callazo.green.core.ccn;

/**
 * How the values of a CCN table row are written: their data type, scale, decimals shown and size,
 * the row they depend on, and their named states.
 */
public class CcnFormat {
    private final int precision;
    private final short dataType;
    private final int magnitude;
    private final int length;
    private final int dependency;
    private final String setDefPath;
    private final java.util.Map<String, String> defMap;

    /** A number (NUMBER) with the decimals shown. */
    public CcnFormat(int precision) {
        this((short) NUMBER, 0, precision, 0, -1, null, null);
    }

    /**
     * @param magnitude  the power of ten the device's value is scaled by
     * @param length     the size of the value on the device, in octets
     * @param dependency the index of the row whose value this row's depends on; -1 for none
     * @param setDefPath the set definition of a discrete value's named states; null for none
     * @param defMap     the named states of a value of type 14 (value to name); null for none
     */
    public CcnFormat(short dataType, int magnitude, int precision, int length, int dependency, String setDefPath,
                     java.util.Map<String, String> defMap) {
        this.dataType = dataType;
        this.magnitude = magnitude;
        this.precision = precision;
        this.length = length;
        this.dependency = dependency;
        this.setDefPath = setDefPath;
        this.defMap = defMap;
    }

    public int getMagnitude() {
        return magnitude;
    }

    public int getLength() {
        return length;
    }

    public int getDependency() {
        return dependency;
    }

    /** Whether the values are discrete: named states of a set definition (see getSetDefPath). */
    public boolean isDiscrete() {
        return setDefPath != null;
    }

    public int getPrecision() {
        return precision;
    }

    /** The data type of a number with decimals (as a CCN format names it). */
    public static final int NUMBER = 3;

    /** The CCN data type of the row's values (NUMBER for a number with its precision). */
    public short getDataType() {
        return dataType;
    }

    /** The named states of the row's values (value to name); null when they have none. */
    public java.util.Map<String, String> getDefMap() {
        return defMap;
    }

    /**
     * The path of the set definition (the named states) the row's values take; null when they
     * take none.
     * @throws com.callazo.green.common.CJDataValueException when the format's set definition cannot be read
     */
    public String getSetDefPath() throws com.callazo.green.common.CJDataValueException {
        return setDefPath;
    }
}
