/*
 * Declares the calls that write BACnet values: a typed entry point taking a PropertyType,
 * primitive writers for each data kind, open and close around constructed values, and forContext
 * for choosing the tag.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes BACnet encoded values. The tag of the next primitive write or open is -1 (application
 * tag) unless forContext gave a context tag number.
 */
public interface Encoder {
    <P extends BACnetAny> void encode(@NotNull PropertyType<P> propType, @Nullable P value) throws EncodeDecodeException;

    /**
     * The context tag applies to writes made through the returned encoder, so the call is chained
     * straight into the write, as in forContext(1).unsignedAsInt(v).
     */
    @NotNull
    Encoder forContext(int newContext);

    void open() throws CommException;

    void close() throws CommException;

    void nil() throws CommException;

    void bitString(boolean[] bits) throws CommException;

    void bool(boolean value) throws CommException;

    void date(CJDateContent dc) throws CommException;

    void doubleReal(double value) throws CommException;

    /**
     * The AsInt, AsLong and AsBytes variants accept an enumerated value as an int, a long or raw
     * bytes.
     */
    void enumeratedAsInt(int value) throws CommException;

    void enumeratedAsLong(long value) throws CommException;

    void enumeratedAsBytes(byte[] valBytes) throws CommException;

    void integerAsInt(int value) throws CommException;

    void integerAsLong(long value) throws CommException;

    void integerAsBytes(byte[] valBytes) throws CommException;

    void octetString(byte[] value) throws CommException;

    void objectId(int value) throws CommException;

    void real(float value) throws CommException;

    void string(String string) throws CommException;

    void time(CJTimeContent tc) throws CommException;

    void unsignedAsInt(int value) throws CommException;

    void unsignedAsLong(long value) throws CommException;
}
