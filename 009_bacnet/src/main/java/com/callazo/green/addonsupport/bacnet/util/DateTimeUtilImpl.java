/*
 * Converts a BACnet date-time into a CJTimeStamp by mapping its date rule and its time rule
 * separately through DateUtil, then pairing the two results.
 */
package com.callazo.green.addonsupport.bacnet.util;

import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.impl.DateUtil;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

/**
 * This class provides BACnet-specific implementations of methods found in DateTimeUtil.
 */
public class DateTimeUtilImpl extends DateTimeUtil {

    /**
     * The date-time and both of its parts must be non-null, since each is dereferenced directly.
     */
    CJTimeStamp toCJTimeStampImpl(BACnetDateTime dateTime) {
        CJDateContent dateContent = DateUtil.toCJDateContent(dateTime.getDate().getDateRule());
        CJTimeContent timeContent = DateUtil.toCJTimeContent(dateTime.getTime().getTimeRule());

        return new CJTimeStamp(dateContent, timeContent);
    }
}
