/*
 * Converts enumerated values between wire bytes and BACnetEnumerated. Decoding picks an int, a
 * long or a BigInteger by byte count and reads a set top bit as part of a positive value. Encoding
 * uses the matching int, long or byte-array writer.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

import java.math.BigInteger;
import java.util.Arrays;

public class EnumeratedPropertyType extends PrimitivePropertyType<BACnetEnumerated>
{
    public static final EnumeratedPropertyType instance = new EnumeratedPropertyType();

    private EnumeratedPropertyType()
    {
    }

    @Override
    public BACnetEnumerated decodePrimitive(DecodingContext decode) throws CommException
    {
        // Up to four bytes become an int, up to eight become a long, and longer input becomes an
        // unsigned BigInteger.
        byte[] bytes = decode.enumerated();
        if ( bytes.length <= 4)
        {
            return decodeForInt(decode.convertToInt(bytes, false));
        }
        else if (bytes.length <= 8)
        {
            return decodeForLong(decode.convertToLong(bytes, false));
        }

        return new BACnetEnumerated(new BigInteger(1, bytes));
    }

    private BACnetEnumerated decodeForInt(int value)
    {
        if (value < 0)
        {
            // A negative int here only means bit 31 was set, and masking into a long recovers the
            // unsigned value, so -1 becomes 4294967295.
            return new BACnetEnumerated(value & 0xFFFFFFFFL);
        }

        return new BACnetEnumerated(value);
    }

    private BACnetEnumerated decodeForLong(long value)
    {
        if (value < 0)
        {
            // Clearing bit 63 and setting it again on the BigInteger adds 2^64 to the negative
            // long, so -1 becomes 2^64 - 1.
            return new BACnetEnumerated(BigInteger.valueOf(value & 0x7FFFFFFFFFFFFFFFl).setBit(63));
        }

        return new BACnetEnumerated(value);
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetEnumerated value) throws CommException
    {
        if (value.isSimpleInt())
        {
            encode.enumeratedAsInt(value.asInt());
        }
        else if (value.isSimpleLong())
        {
            encode.enumeratedAsLong(value.asLong());
        }
        else
        {
            byte[] bytes = value.getBigInteger().toByteArray();
            // toByteArray adds a zero byte when the top bit of the magnitude is set. For example,
            // 2^71 gives 00 80 followed by eight zero bytes, and dropping the zero leaves the nine
            // unsigned bytes.
            if (bytes[0] == 0) // If really intended to be unsigned.
            {
                encode.enumeratedAsBytes(Arrays.copyOfRange(bytes, 1, bytes.length));
            }
            else
            {
                encode.enumeratedAsBytes(bytes);
            }
        }
    }

}
