package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;

/**
 * This class provides a way to convert low-level BACnet exceptions into
 * public API exceptions. If special handling is needed upon conversion,
 * such as looking up meaningful details from reason codes, that logic
 * is confined to this class.
 */
public class BACnetExceptionFactory {

    /**
     * Gives a plain BACnetException with no cause and no reason code, so it never becomes a
     * MissingPropertyException.
     */
    public static BACnetException createException(String message){
        return new BACnetException(message);
    }

    /**
     * Creates an exception based on the provided message and reason code.
     * @param reason The reason code used to disambiguate error codes. See {@link BACnetErrorException}
     *               for information on how reason codes are constructed.
     * @param message The exception message.
     */
    public static BACnetException createException(int reason, String message){
        // A missing-property reason gets its own exception type, so callers can catch it apart
        // from other errors; getOptionalValue turns it into null.
        if(isMissingProperty(reason)){
            return new MissingPropertyException(message);
        }
        // Any other reason keeps a BACnetErrorException built from the same reason as the cause.
        return new BACnetException(message, new BACnetErrorException(reason, message));
    }

    /**
     * Converts the protocol-level exception into the API-level exception.
     * @param ex The protocol-level exception.
     */
    public static BACnetException convertException(com.callazo.green.comm.bacnet.protocol.BACnetException ex){
        if (isMissingProperty(ex.getReason())) {
            return new MissingPropertyException(ex.getMessage());
        }
        // The protocol exception is kept as the cause, so its reason stays reachable.
        return new BACnetException(ex.getMessage(), ex);
    }

     private static boolean isMissingProperty(int reason) {
        return isMissingProperty(BACnetErrorException.getErrorClassEnum(reason), BACnetErrorException.getErrorCodeEnum(reason));
    }

    /**
     * Only the exact pair ERROR_PROPERTY with ERROR_UNKNOWN_PROPERTY counts as missing.
     */
    private static boolean isMissingProperty(BACnetErrorException.ErrorClass errorClass, BACnetErrorException.ErrorCode errorCode) {
        return errorClass == BACnetErrorException.ERROR_PROPERTY && errorCode == BACnetErrorException.ERROR_UNKNOWN_PROPERTY;
    }
}
