/*
 * Encodes and decodes a BACnet value whose primitive type is not known in advance, by choosing the
 * matching primitive property type and delegating to its singleton. Decoding dispatches on the
 * application tag of the next element. Encoding derives the tag from the value's exact runtime
 * class through getDataType, then casts the value to that class before delegating. Null is handled
 * here directly in both directions rather than through a separate type. Anything outside the
 * thirteen primitive tags fails with IllegalArgumentException rather than CommException.
 */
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
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class AnyPrimitivePropertyType extends PrimitivePropertyType<BACnetAny> {

    /**
     * Shared singleton; the class holds no state, so this one instance serves every caller.
     */
    public static final AnyPrimitivePropertyType instance = new AnyPrimitivePropertyType();

    /**
     * Private, so the instance field is the only way to obtain one.
     */
    private AnyPrimitivePropertyType()
    {
    }

    /**
     * The tag from getNextTagType only selects the delegate, and that delegate decodes the element
     * itself. A tag matching no case leaves the switch and reaches the throw below.
     */
    @SuppressWarnings({"SwitchStatementWithoutDefaultBranch"})
    @Override
    public BACnetAny decodePrimitive(DecodingContext decode) throws CommException {
        switch (decode.getNextTagType())
        {
            case ASNBuffer.TAG_NULL:
                // The null tag carries no content. nil() reads it, and the shared
                // BACnetNull.instance is returned instead of a new object.
                decode.nil();
                return BACnetNull.instance;
            case ASNBuffer.TAG_BOOLEAN:
                return BooleanPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_UNSIGNED:
                return UnsignedPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_SIGNED:
                return IntegerPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_REAL:
                return RealPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_DOUBLE:
                return DoublePropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_OCTET_STRING:
                return OctetStringPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_CHARACTER_STRING:
                return StringPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_BIT_STRING:
                return BitStringPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_ENUMERATED:
                return EnumeratedPropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_DATE:
                return DatePropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_TIME:
                return TimePropertyType.instance.decodePrimitive(decode);
            case ASNBuffer.TAG_OBJECT_ID:
                return ObjectIdentifierPropertyType.instance.decodePrimitive(decode);
            // no default
        }

        // Reached for any tag outside the thirteen cases. IllegalArgumentException is unchecked,
        // so the CommException wrapping in PrimitivePropertyType.decode does not turn it into an
        // EncodeDecodeException; it propagates to the caller as is.
        throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetAny value) throws CommException {
        // getDataType has already compared the exact class, so each cast below matches the value's
        // real class. For example, a BACnetReal value yields TAG_REAL, is cast to BACnetReal and
        // goes to RealPropertyType.
        switch (getDataType(value))
        {
            // A null value also lands here, because getDataType maps null to the null tag, so null
            // is written as a BACnet null rather than failing.
            case ASNBuffer.TAG_NULL:
                encode.nil();
                break;
            case ASNBuffer.TAG_BOOLEAN:
                BooleanPropertyType.instance.encodePrimitive(encode, (BACnetBoolean) value);
                break;
            case ASNBuffer.TAG_UNSIGNED:
                UnsignedPropertyType.instance.encodePrimitive(encode, (BACnetUnsigned) value);
                break;
            case ASNBuffer.TAG_SIGNED:
                IntegerPropertyType.instance.encodePrimitive(encode, (BACnetInteger) value);
                break;
            case ASNBuffer.TAG_REAL:
                RealPropertyType.instance.encodePrimitive(encode, (BACnetReal) value);
                break;
            case ASNBuffer.TAG_DOUBLE:
                DoublePropertyType.instance.encodePrimitive(encode, (BACnetDouble) value);
                break;
            case ASNBuffer.TAG_OCTET_STRING:
                OctetStringPropertyType.instance.encodePrimitive(encode, (BACnetOctetString) value);
                break;
            case ASNBuffer.TAG_CHARACTER_STRING:
                StringPropertyType.instance.encodePrimitive(encode, (BACnetString) value);
                break;
            case ASNBuffer.TAG_BIT_STRING:
                BitStringPropertyType.instance.encodePrimitive(encode, (BACnetBitString) value);
                break;
            case ASNBuffer.TAG_ENUMERATED:
                EnumeratedPropertyType.instance.encodePrimitive(encode, (BACnetEnumerated) value);
                break;
            case ASNBuffer.TAG_DATE:
                DatePropertyType.instance.encodePrimitive(encode, (BACnetDate) value);
                break;
            case ASNBuffer.TAG_TIME:
                TimePropertyType.instance.encodePrimitive(encode, (BACnetTime) value);
                break;
            case ASNBuffer.TAG_OBJECT_ID:
                ObjectIdentifierPropertyType.instance.encodePrimitive(encode, (BACnetObjectIdentifier) value);
                break;
            // getDataType returns only the thirteen tags handled above and throws for anything
            // else, so this branch is not reached through it.
            default:
                throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
        }
    }

    // Maps the value's exact class to its BACnet application tag number; null maps to the null tag.
    private int getDataType(BACnetAny value) {
        // Uses class equality, not instanceof, so a subclass of one of these classes matches no
        // branch and falls through to the throw. The null check comes first so getClass is never
        // called on null.
        if (value == null || value.getClass().equals(BACnetNull.class))
            return ASNBuffer.TAG_NULL;
        else if (value.getClass().equals(BACnetBoolean.class))
            return ASNBuffer.TAG_BOOLEAN;
        else if (value.getClass().equals(BACnetUnsigned.class))
            return ASNBuffer.TAG_UNSIGNED;
        else if (value.getClass().equals(BACnetInteger.class))
            return ASNBuffer.TAG_SIGNED;
        else if (value.getClass().equals(BACnetReal.class))
            return ASNBuffer.TAG_REAL;
        else if (value.getClass().equals(BACnetDouble.class))
            return ASNBuffer.TAG_DOUBLE;
        else if (value.getClass().equals(BACnetOctetString.class))
            return ASNBuffer.TAG_OCTET_STRING;
        else if (value.getClass().equals(BACnetString.class))
            return ASNBuffer.TAG_CHARACTER_STRING;
        else if (value.getClass().equals(BACnetBitString.class))
            return ASNBuffer.TAG_BIT_STRING;
        else if (value.getClass().equals(BACnetEnumerated.class))
            return ASNBuffer.TAG_ENUMERATED;
        else if (value.getClass().equals(BACnetDate.class))
            return ASNBuffer.TAG_DATE;
        else if (value.getClass().equals(BACnetTime.class))
            return ASNBuffer.TAG_TIME;
        else if (value.getClass().equals(BACnetObjectIdentifier.class))
            return ASNBuffer.TAG_OBJECT_ID;
        else
            throw new IllegalArgumentException("Data is not of a primitive type and therefore cannot be encoded/decoded.");
    }
}
