/*
 * Maps a four-flag bit string to BACnetStatusFlags and back. Bit positions 0 to 3 hold in-alarm,
 * fault, overridden and out-of-service.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class StatusFlagsPropertyType extends PrimitivePropertyType<BACnetStatusFlags>
{
    public static final StatusFlagsPropertyType instance = new StatusFlagsPropertyType();

    private StatusFlagsPropertyType()
    {
    }

    @Override
    public BACnetStatusFlags decodePrimitive(DecodingContext decode) throws CommException
    {
        boolean[] bits = decode.bitString();
        // Only the first four bits are read. A bit string shorter than four throws
        // ArrayIndexOutOfBoundsException.
        return new BACnetStatusFlags(bits[0], bits[1], bits[2], bits[3]);

    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetStatusFlags value) throws CommException
    {
        // This order must match decodePrimitive so that a value survives a round trip.
        boolean[] bits = {value.isInAlarm(), value.isFault(), value.isOverridden(), value.isOutOfService()};
        encode.bitString(bits);
    }

}
