/*
 * Encodes and decodes a BACnet device object property reference made of context-tagged fields. The
 * object identifier at 0 and the property identifier at 1 are always present, followed by an
 * optional array index at 2 and an optional device identifier at 3. In the value, an absent array
 * index is null and an absent device identifier becomes one with the wildcard instance. Encoding
 * omits both fields on those same conditions.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;

public class DeviceObjectPropertyReferencePropertyType extends ComplexPropertyType<BACnetDeviceObjectPropertyReference> {

    public static final DeviceObjectPropertyReferencePropertyType instance = new DeviceObjectPropertyReferencePropertyType();

    private DeviceObjectPropertyReferencePropertyType()
    {
    }

    @Override
    public BACnetDeviceObjectPropertyReference decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // Contexts 0 and 1 are read without checking whether they are present. Only contexts 2 and
        // 3 are tested with isContext first.
        BACnetObjectIdentifier objectIdentifier = decoder.forContext(0).decode(ObjectIdentifierPropertyType.instance);
        BACnetPropertyIdentifier propertyIdentifier = decoder.forContext(1).decode(PropertyIdentifierPropertyType.instance);
        // Null means no array index was present; encodeComplex uses the same null test to skip
        // context 2.
        BACnetUnsigned arrayIndex = null;
        if (decoder.isContext(2))
            arrayIndex = decoder.forContext(2).decode(UnsignedPropertyType.instance);
        // Default used when context 3 is absent: a device object with the wildcard instance.
        // encodeComplex checks for it with CommUtility.isWildCardInstance and omits context 3.
        BACnetObjectIdentifier deviceIdentifier = new BACnetObjectIdentifier(ObjectType.DEVICE, CommUtility.WILDCARD_INSTANCE);
        if (decoder.isContext(3))
        {
            deviceIdentifier = decoder.forContext(3).decode(ObjectIdentifierPropertyType.instance);
        }
        return new BACnetDeviceObjectPropertyReference(objectIdentifier, propertyIdentifier, arrayIndex, deviceIdentifier);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDeviceObjectPropertyReference value) throws CommException, EncodeDecodeException
    {
        // Contexts are written in ascending order, 0, 1, 2 when there is an array index, then 3,
        // the same order decodeComplex reads them.
        encoder.forContext(0).encode(ObjectIdentifierPropertyType.instance, value.getObjectIdentifier());
        encoder.forContext(1).encode(PropertyIdentifierPropertyType.instance, value.getPropertyIdentifier());
        if (value.getArrayIndex() != null)
            encoder.forContext(2).encode(UnsignedPropertyType.instance, value.getArrayIndex());
        // A reference whose device identifier was defaulted on decode is written without context
        // 3. getDeviceIdentifier must not return null here, since getInstance is called on its
        // result.
        if (!CommUtility.isWildCardInstance(value.getDeviceIdentifier().getInstance())) //4194303 is a wild card flag
            encoder.forContext(3).encode(ObjectIdentifierPropertyType.instance, value.getDeviceIdentifier());
    }
}
