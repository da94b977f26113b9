/*
 * Base class for structured property types: decode and encode cast the Decoder or Encoder to
 * DecodingContext or EncodingContext and pass it to the subclass's decodeComplex or encodeComplex.
 * A CommException from the subclass is rethrown as EncodeDecodeException with the same message and
 * cause. Passing any other Decoder or Encoder implementation fails the cast with
 * ClassCastException.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;

import org.jetbrains.annotations.NotNull;

public abstract class ComplexPropertyType<P extends BACnetAny> implements PropertyType<P> {

    public abstract P decodeComplex(DecodingContext decodingContext) throws CommException, EncodeDecodeException;

    public abstract void encodeComplex(EncodingContext encodingContext, P value) throws CommException, EncodeDecodeException;

    @Override
    @NotNull
    public P decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        try {
            return decodeComplex((DecodingContext) decoder);
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull P value) throws EncodeDecodeException {
        try {
            encodeComplex((EncodingContext) encoder, value);
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }
}
