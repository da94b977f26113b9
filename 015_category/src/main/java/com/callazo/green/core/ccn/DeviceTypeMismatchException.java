package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

/**
 * The device found at a CCN address is of another type than the device the database has there.
 * The error number is the one of the text shown (MessageLanguageResource "e" + number).
 */
public class DeviceTypeMismatchException extends CJException {
    private final String address;

    /** @param address the device's address, "bus,element" */
    public DeviceTypeMismatchException(int errorNumber, String address) {
        super(errorNumber, "The device at " + address + " is of another type than the database's");
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
