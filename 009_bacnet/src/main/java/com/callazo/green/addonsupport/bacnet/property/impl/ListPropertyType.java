/*
 * Provides one list codec per element type. Decoding reads elements until the enclosing construct
 * closes, and encoding writes each element in order with the element type's codec. Codecs are
 * cached by element-type identity, so repeated lookups, such as the one in the special-event
 * codec, share one object.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.CommException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class ListPropertyType<P extends BACnetAny> extends ComplexPropertyType<BACnetList<P>>
{
    /**
     * Keys compare by reference, so two equal but distinct element-type objects get separate list
     * codecs.
     */
    private static final IdentityHashMap<PropertyType, ListPropertyType> INSTANCE_MAP = new IdentityHashMap<PropertyType, ListPropertyType>();

    @SuppressWarnings("unchecked")
    public static <P extends BACnetAny> ListPropertyType<P> instanceOf(PropertyType<P> type)
    {
        // The lock makes the lookup and the insert one step, so concurrent first calls for a type
        // still create only one codec.
        synchronized (INSTANCE_MAP)
        {
            ListPropertyType result = INSTANCE_MAP.get(type);
            if (result == null)
            {
                result = new ListPropertyType<P>(type);
                INSTANCE_MAP.put(type, result);
            }
            return result;
        }
    }

    /**
     * Every element is read and written with this codec.
     */
    private PropertyType<P> baseType;

    private ListPropertyType(PropertyType<P> baseType)
    {
        this.baseType = baseType;
    }

    @Override
    public BACnetList<P> decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        List<P> list = new ArrayList<P>();

        // The list carries no element count, so reading stops when the decoder reports a close. A
        // close at the start gives an empty list.
        while (!decoder.isClose())
        {
            list.add(decoder.decode(baseType));
        }

        return new BACnetList<P>(list);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetList<P> value) throws CommException, EncodeDecodeException
    {
        for (P val : value)
        {
            encoder.encode(baseType, val);
        }
    }
}
