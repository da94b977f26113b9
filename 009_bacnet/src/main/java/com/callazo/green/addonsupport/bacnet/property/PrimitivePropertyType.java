package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used for all primitive BACnet types.  These are the "leaves" of the property tree.
 *
 * @param <P> the primitive data class.
 */
public abstract class PrimitivePropertyType<P extends BACnetAny> implements PropertyType<P>
{

    /**
     * This method handles the primitive decoding for a BACnet property.
     * @param decode    the {@link DecodingContext}
     * @return          the decoded data
     * @throws CommException    if things go wrong
     */
    public abstract P decodePrimitive(DecodingContext decode) throws CommException;

    /**
     * This method handles the primitive encoding for a BACnet property.
     * @param encode    the {@link EncodingContext}
     * @param value     the data to be encoded
     * @throws CommException    if things go wrong
     */
    public abstract void encodePrimitive(EncodingContext encode, P value) throws CommException;

    /**
     * Casts to DecodingContext, so the Decoder passed in must be one; any other implementation
     * fails with a ClassCastException, not an EncodeDecodeException.
     */
    @Override
    @NotNull
    public P decode(@NotNull Decoder decode) throws EncodeDecodeException
    {
        try
        {
            return decodePrimitive((DecodingContext)decode);
        } catch (CommException e)
        {
            // CommException is wrapped so callers only handle EncodeDecodeException; the original
            // is kept as the cause.
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    public void encode(@NotNull Encoder encode, @NotNull P value) throws EncodeDecodeException
    {
        try
        {
            // Same cast rule as decode: the Encoder must be an EncodingContext.
            encodePrimitive((EncodingContext)encode, value);
        } catch (CommException e)
        {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }
}
