/*
 * Encodes and decodes a BACnet array as a plain run of elements of one base property type, with
 * each element delegated to that type through the context. Instances are cached per base type, so
 * callers share one ArrayPropertyType for each base type object.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.CommException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * This class is used to encode/decode a BACnetArray of any type.
 *
 * @param <P> the data type for the array.
 */
public final class ArrayPropertyType<P extends BACnetAny> extends ComplexPropertyType<BACnetArray<P>> {
    /**
     * Keyed by object identity of the base type, so two distinct but equal base type objects get
     * separate array types. Entries are never removed.
     */
    private static final IdentityHashMap<PropertyType,ArrayPropertyType> INSTANCE_MAP = new IdentityHashMap<PropertyType, ArrayPropertyType>();

    @SuppressWarnings({"unchecked"})
    public static <P extends BACnetAny> ArrayPropertyType<P> instanceOf(PropertyType<P> type)
    {
        // Lookup and insert happen under one lock, so concurrent callers asking for the same base
        // type receive the same instance.
        synchronized (INSTANCE_MAP){
            ArrayPropertyType result = INSTANCE_MAP.get(type);
            if(result != null) return result;

            result = new ArrayPropertyType<P>(type);
            INSTANCE_MAP.put(type, result);
            return result;
        }
    }

    private PropertyType<P> baseType;

    private ArrayPropertyType(PropertyType<P> baseType) {
        this.baseType = baseType;
    }

    @Override
    public BACnetArray<P> decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        List<P> array = new ArrayList<P>();
        // Elements are read until the closing tag; if it comes first, the result is an empty
        // array.
        while(!decoder.isClose()){
            array.add(decoder.decode(baseType));
        }
        return new BACnetArray<P>(array);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetArray<P> value) throws CommException, EncodeDecodeException
    {
        // No element count is written, only the elements in iteration order, which decodeComplex
        // reads back until the close.
        for(P val : value) encoder.encode(baseType, val);
    }
}
