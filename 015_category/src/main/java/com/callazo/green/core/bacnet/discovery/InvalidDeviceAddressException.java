package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;

/**
 * No device of the network is known at the address asked for.
 */
public class InvalidDeviceAddressException extends CJException {
    public InvalidDeviceAddressException(String message) {
        super(message);
    }
}
