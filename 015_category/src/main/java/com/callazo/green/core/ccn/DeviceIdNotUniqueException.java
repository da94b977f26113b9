package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

/**
 * A device id is used by another device already.
 */
public class DeviceIdNotUniqueException extends CJException {
    public DeviceIdNotUniqueException(String message) {
        super(message);
    }
}
