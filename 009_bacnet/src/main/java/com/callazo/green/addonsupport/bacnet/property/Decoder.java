package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import org.jetbrains.annotations.NotNull;

/**
 * Reads BACnet encoded values. The tag of the next primitive read or open is -1 (application tag)
 * unless forContext gave a context tag number.
 */
public interface Decoder {
    @NotNull
    <P extends BACnetAny> P decode(@NotNull PropertyType<P> propType) throws EncodeDecodeException;

    /** The context tag number of the next element, kept for the next read. */
    int getChoiceContext() throws EncodeDecodeException;

    /** The tag number of the next element. */
    int getNextTagType() throws CommException;

    @NotNull
    Decoder forContext(int newContext);

    void open() throws CommException;

    void close() throws CommException;

    boolean isContext(int context) throws CommException;

    boolean isClose() throws CommException;

    void nil() throws CommException;

    boolean[] bitString() throws CommException;

    boolean bool() throws CommException;

    CJDateContent date() throws CommException;

    double doubleReal() throws CommException;

    byte[] enumerated() throws CommException;

    byte[] integer() throws CommException;

    byte[] octetString() throws CommException;

    int objectId() throws CommException;

    float real() throws CommException;

    String string() throws CommException;

    CJTimeContent time() throws CommException;

    byte[] unsigned() throws CommException;

    short convertToShort(byte[] bytes, boolean signed);

    int convertToInt(byte[] bytes, boolean signed);

    long convertToLong(byte[] bytes, boolean signed);
}
