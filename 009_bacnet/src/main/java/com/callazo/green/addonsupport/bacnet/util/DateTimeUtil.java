package com.callazo.green.addonsupport.bacnet.util;

import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.common.CJTimeStamp;

/**
 * Conversions between BACnet date/time values and the product's time stamps.
 */
public abstract class DateTimeUtil {
    private static volatile DateTimeUtil instance;

    /** The BACnet date and time as a time stamp; both must be present. */
    public static CJTimeStamp toCJTimeStamp(BACnetDateTime dateTime) {
        DateTimeUtil u = instance;
        if (u == null)
            instance = u = new DateTimeUtilImpl();
        return u.toCJTimeStampImpl(dateTime);
    }

    abstract CJTimeStamp toCJTimeStampImpl(BACnetDateTime dateTime);
}
