package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;

/**
 * A value could not be encoded or decoded.
 */
public class EncodeDecodeException extends BACnetException {
    public EncodeDecodeException(String message) {
        super(message);
    }

    public EncodeDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
