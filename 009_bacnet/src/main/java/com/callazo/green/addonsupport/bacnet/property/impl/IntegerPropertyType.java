/*
 * Converts signed integer values between wire bytes and BACnetInteger. It uses an int for up to
 * four bytes, a long for up to eight and a BigInteger beyond that, and encoding chooses the int,
 * long or byte-array writer the same way.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

import java.math.BigInteger;

public class IntegerPropertyType extends PrimitivePropertyType<BACnetInteger>
{
    public static final IntegerPropertyType instance = new IntegerPropertyType();

    private IntegerPropertyType()
    {
    }

    @Override
    public BACnetInteger decodePrimitive(DecodingContext decode) throws CommException
    {
        byte[] bytes = decode.integer();
        if ( bytes.length <= 4)
        {
            // The flag here is true, where the enumerated and unsigned codecs pass false, and no
            // top-bit correction follows.
            return new BACnetInteger(decode.convertToInt(bytes, true));
        }
        else if (bytes.length <= 8)
        {
            return new BACnetInteger(decode.convertToLong(bytes, true));
        }

        // The one-argument BigInteger constructor reads the bytes as two's complement, so a
        // leading 0xFF byte gives a negative number.
        return new BACnetInteger(new BigInteger(bytes));
    }


    @Override
    public void encodePrimitive(EncodingContext encode, BACnetInteger value) throws CommException
    {
        if (value.isSimpleInt())
        {
            encode.integerAsInt(value.asInt());
        }
        else if (value.isSimpleLong())
        {
            encode.integerAsLong(value.asLong());
        }
        else
        {
            // toByteArray yields two's-complement bytes, which suit a signed value, so no leading
            // byte is stripped here.
            encode.integerAsBytes(value.getBigInteger().toByteArray());
        }
    }

}
