package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

/**
 * Handles a value of any primitive kind by dispatching on its application tag to the matching
 * primitive type singleton.
 */
public class AnyPrimitivePropertyType extends PrimitivePropertyType<BACnetAny> {

    /**
     * Shared singleton; the constructor is private, so this is the only instance.
     */
    public static final AnyPrimitivePropertyType instance = new AnyPrimitivePropertyType();

    private AnyPrimitivePropertyType()
    {
    }

    @SuppressWarnings({"SwitchStatementWithoutDefaultBranch"})
    @Override
    public BACnetAny decodePrimitive(DecodingContext decode) throws CommException {
        // Tags 0 to 12 here use the same numbering as getDataType, so a value written by
        // encodePrimitive is read back by the same branch.
        switch (decode.getNextTagType())
        {
            case 0:
                // Null carries no payload, so the tag is consumed here and the shared BACnetNull
                // is returned.
                decode.nil();
                return BACnetNull.instance;
            case 1:
                return BooleanPropertyType.instance.decodePrimitive(decode);
            case 2:
                return UnsignedPropertyType.instance.decodePrimitive(decode);
            case 3:
                return IntegerPropertyType.instance.decodePrimitive(decode);
            case 4:
                return RealPropertyType.instance.decodePrimitive(decode);
            case 5:
                return DoublePropertyType.instance.decodePrimitive(decode);
            case 6:
                return OctetStringPropertyType.instance.decodePrimitive(decode);
            case 7:
                return StringPropertyType.instance.decodePrimitive(decode);
            case 8:
                return BitStringPropertyType.instance.decodePrimitive(decode);
            case 9:
                return EnumeratedPropertyType.instance.decodePrimitive(decode);
            case 10:
                return DatePropertyType.instance.decodePrimitive(decode);
            case 11:
                return TimePropertyType.instance.decodePrimitive(decode);
            case 12:
                return ObjectIdentifierPropertyType.instance.decodePrimitive(decode);
            // no default
        }

        // Any tag outside 0 to 12 ends here. This is an IllegalArgumentException, not a
        // CommException, so decode does not wrap it and it reaches the caller unchanged.
        throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetAny value) throws CommException {
        // A null value maps to tag 0 and is written as nil.
        switch (getDataType(value))
        {
            case 0:
                encode.nil();
                break;
            case 1:
                BooleanPropertyType.instance.encodePrimitive(encode, (BACnetBoolean) value);
                break;
            case 2:
                UnsignedPropertyType.instance.encodePrimitive(encode, (BACnetUnsigned) value);
                break;
            case 3:
                IntegerPropertyType.instance.encodePrimitive(encode, (BACnetInteger) value);
                break;
            case 4:
                RealPropertyType.instance.encodePrimitive(encode, (BACnetReal) value);
                break;
            case 5:
                DoublePropertyType.instance.encodePrimitive(encode, (BACnetDouble) value);
                break;
            case 6:
                OctetStringPropertyType.instance.encodePrimitive(encode, (BACnetOctetString) value);
                break;
            case 7:
                StringPropertyType.instance.encodePrimitive(encode, (BACnetString) value);
                break;
            case 8:
                BitStringPropertyType.instance.encodePrimitive(encode, (BACnetBitString) value);
                break;
            case 9:
                EnumeratedPropertyType.instance.encodePrimitive(encode, (BACnetEnumerated) value);
                break;
            case 10:
                DatePropertyType.instance.encodePrimitive(encode, (BACnetDate) value);
                break;
            case 11:
                TimePropertyType.instance.encodePrimitive(encode, (BACnetTime) value);
                break;
            case 12:
                ObjectIdentifierPropertyType.instance.encodePrimitive(encode, (BACnetObjectIdentifier) value);
                break;
            default:
                throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
        }
    }

    // Maps the value's exact class to its BACnet application tag number; null maps to the null tag.
    private int getDataType(BACnetAny value) {
        // Classes are compared exactly rather than with instanceof, so a subclass of any of these
        // types is rejected, not encoded as its parent.
        if (value == null || value.getClass().equals(BACnetNull.class))
            return 0;
        else if (value.getClass().equals(BACnetBoolean.class))
            return 1;
        else if (value.getClass().equals(BACnetUnsigned.class))
            return 2;
        else if (value.getClass().equals(BACnetInteger.class))
            return 3;
        else if (value.getClass().equals(BACnetReal.class))
            return 4;
        else if (value.getClass().equals(BACnetDouble.class))
            return 5;
        else if (value.getClass().equals(BACnetOctetString.class))
            return 6;
        else if (value.getClass().equals(BACnetString.class))
            return 7;
        else if (value.getClass().equals(BACnetBitString.class))
            return 8;
        else if (value.getClass().equals(BACnetEnumerated.class))
            return 9;
        else if (value.getClass().equals(BACnetDate.class))
            return 10;
        else if (value.getClass().equals(BACnetTime.class))
            return 11;
        else if (value.getClass().equals(BACnetObjectIdentifier.class))
            return 12;
        else
            throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
    }
}
