package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * The BACnet data type of a property: how its value is encoded and decoded.
 */
public interface PropertyType<P extends BACnetAny> {
    @NotNull
    P decode(@NotNull Decoder decoder) throws EncodeDecodeException;

    void encode(@NotNull Encoder encoder, @NotNull P value) throws EncodeDecodeException;
}
