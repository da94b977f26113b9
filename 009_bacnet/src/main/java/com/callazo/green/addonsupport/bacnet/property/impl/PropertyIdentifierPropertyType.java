/*
 * Reads a property identifier as an enumerated value converted to an int, and writes its
 * identifier number back through the int enumerated writer.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class PropertyIdentifierPropertyType extends PrimitivePropertyType<BACnetPropertyIdentifier>
{
    public static final PropertyIdentifierPropertyType instance = new PropertyIdentifierPropertyType();

    private PropertyIdentifierPropertyType()
    {
    }

    @Override
    public BACnetPropertyIdentifier decodePrimitive(DecodingContext decode) throws CommException
    {
        // Only the int conversion is used here, so unlike the enumerated codec there is no long or
        // BigInteger path for wider values.
        return new BACnetPropertyIdentifier(decode.convertToInt(decode.enumerated(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetPropertyIdentifier value) throws CommException
    {
        encode.enumeratedAsInt(value.getIdentifierNumber());
    }

}
