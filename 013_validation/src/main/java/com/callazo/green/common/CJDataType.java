package com.callazo.green.common;

/**
 * What the data types of node values (their numbers, see the core's DataType: 1 boolean, 3 to 6
 * numbers, 7 octet string, 8 character string, 9 enumerated, 10 date, 11 time, 12 BACnet object
 * id) hold.
 */
public class CJDataType {
    private CJDataType() {
    }

    /** Whether values of the data type are numbers (3 to 6). */
    public static boolean isNumericDataType(int dataType) {
        return dataType >= 3 && dataType <= 6;
    }
}
