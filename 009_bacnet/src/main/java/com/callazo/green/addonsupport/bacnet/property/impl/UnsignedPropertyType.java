/*
 * Converts unsigned values between wire bytes and BACnetUnsigned. Decoding picks an int, a long or
 * a BigInteger by byte count and treats a set top bit as part of a positive value. Encoding uses
 * the matching int, long or byte-array writer and strips the sign byte from large values.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

import java.math.BigInteger;
import java.util.Arrays;

public class UnsignedPropertyType extends PrimitivePropertyType<BACnetUnsigned>
{
    public static final UnsignedPropertyType instance = new UnsignedPropertyType();

    private UnsignedPropertyType()
    {
    }

    @Override
    public BACnetUnsigned decodePrimitive(DecodingContext decode) throws CommException
    {
        byte[] bytes = decode.unsigned();
        // Four bytes or fewer go through an int, eight or fewer through a long, and longer input
        // goes straight to a positive BigInteger.
        if ( bytes.length <= 4)
        {
            return decodeForInt(decode.convertToInt(bytes, false));
        }
        else if (bytes.length <= 8)
        {
            return decodeForLong(decode.convertToLong(bytes, false));
        }

        return new BACnetUnsigned(new BigInteger(1, bytes));
    }

    private BACnetUnsigned decodeForInt(int value)
    {
        if (value < 0)
        {
            // A negative int means bit 31 was set, and the long mask restores it, so -2 becomes
            // 4294967294.
            return new BACnetUnsigned(value & 0xFFFFFFFFL);
        }

        return new BACnetUnsigned(value);
    }

    private BACnetUnsigned decodeForLong(long value)
    {
        if (value < 0)
        {
            // Setting bit 63 on the masked value adds 2^64 to the negative long, so Long.MIN_VALUE
            // becomes 2^63.
            return new BACnetUnsigned(BigInteger.valueOf(value & 0x7FFFFFFFFFFFFFFFl).setBit(63));
        }

        return new BACnetUnsigned(value);
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetUnsigned value) throws CommException
    {
        if (value.isSimpleInt())
        {
            encode.unsignedAsInt(value.asInt());
        }
        else if (value.isSimpleLong())
        {
            encode.unsignedAsLong(value.asLong());
        }
        else
        {
            byte[] bytes = value.getBigInteger().toByteArray();
            // A leading zero byte from toByteArray only marks the value as positive, so it is
            // dropped to leave the plain unsigned bytes.
            if (bytes[0] == 0) // If really intended to be unsigned.
            {
                encode.unsignedAsBytes(Arrays.copyOfRange(bytes, 1, bytes.length));
            }
            else
            {
                encode.unsignedAsBytes(bytes);
            }
        }
    }
}
