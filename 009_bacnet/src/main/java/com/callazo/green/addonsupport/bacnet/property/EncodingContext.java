/*
 * Writes BACnet property values into an ASNBuffer, mirroring DecodingContext. forContext sets the
 * context number for the next write and returns this for chaining. open and close write matching
 * opening and closing tags while a stack remembers the enclosing numbers, and typed writes leave
 * the number in place for the next write. Character strings take their character-set byte from the
 * communication Context's configured encoding.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import gnu.trove.TIntStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EncodingContext implements Encoder {
    /**
     * In this class it is read only by getStringEncoding; all writes go to the separate buffer
     * field.
     */
    protected final Context commContext;
    protected final ASNBuffer buffer;
    protected final TIntStack contextStack = new TIntStack(5);
    protected int context = -1;

    public EncodingContext(Context context, ASNBuffer buffer) {
        this.commContext = context;
        this.buffer = buffer;
    }

    /**
     * The value may be null and is passed unchanged to the type's encoder. For structured types
     * the opening tag goes out with the current number before the fields, and the closing tag with
     * the same number after them.
     */
    @Override
    public <P extends BACnetAny> void encode(@NotNull PropertyType<P> propType, @Nullable P value) throws EncodeDecodeException {
        try {
            if (propType instanceof PrimitivePropertyType)
                ((PrimitivePropertyType<P>) propType).encodePrimitive(this, value);
            else {
                open();
                propType.encode(this, value);
                close();
            }
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    @NotNull
    public EncodingContext forContext(int newContext) {
        this.context = newContext;
        return this;
    }

    /**
     * Writes the opening tag, pushes its number and resets the current number to -1, so inner
     * fields start from -1 until forContext sets one. close pops that number and reuses it for the
     * closing tag.
     */
    @Override
    public void open() throws CommException {
        buffer.encodeOpen(context);
        contextStack.push(context);
        context = -1;
    }

    @Override
    public void close() throws CommException {
        context = contextStack.pop();
        buffer.encodeClose(context);
    }

    @Override
    public void nil() throws CommException {
        buffer.encodeNull(context);
    }

    @Override
    public void bitString(boolean[] bits) throws CommException {
        buffer.encodeBitString(context, bits);
    }

    @Override
    public void bool(boolean value) throws CommException {
        buffer.encodeBoolean(context, value);
    }

    @Override
    public void date(CJDateContent dc) throws CommException {
        byte[] bytes = dc.toASN();
        buffer.encodeDate(context, bytes, bytes.length);
    }

    @Override
    public void doubleReal(double value) throws CommException {
        buffer.encodeDouble(context, value);
    }

    @Override
    public void enumeratedAsInt(int value) throws CommException {
        buffer.encodeEnumerated(context, value);
    }

    @Override
    public void enumeratedAsLong(long value) throws CommException {
        buffer.encodeEnumeratedAsLong(context, value);
    }

    @Override
    public void enumeratedAsBytes(byte[] valBytes) throws CommException {
        buffer.encodeEnumeratedAsBytes(context, valBytes);
    }

    @Override
    public void integerAsInt(int value) throws CommException {
        buffer.encodeInteger(context, value);
    }

    @Override
    public void integerAsLong(long value) throws CommException {
        buffer.encodeIntegerAsLong(context, value);
    }

    @Override
    public void integerAsBytes(byte[] valBytes) throws CommException {
        buffer.encodeIntegerAsBytes(context, valBytes);
    }

    @Override
    public void octetString(byte[] value) throws CommException {
        buffer.encodeOctetString(context, value, value.length);
    }

    @Override
    public void objectId(int value) throws CommException {
        buffer.encodeObjectId(context, value);
    }

    @Override
    public void real(float value) throws CommException {
        buffer.encodeReal(context, value);
    }

    @Override
    public void string(String string) throws CommException {
        buffer.encodeCharacterString(context, string, getStringEncoding());
    }

    @Override
    public void time(CJTimeContent tc) throws CommException {
        byte[] bytes = tc.toASN();
        buffer.encodeTime(context, bytes, bytes.length);
    }

    @Override
    public void unsignedAsInt(int value) throws CommException {
        buffer.encodeUnsigned(context, value);
    }

    @Override
    public void unsignedAsLong(long value) throws CommException {
        buffer.encodeUnsignedAsLong(context, value);
    }

    public void unsignedAsBytes(byte[] valBytes) throws CommException {
        buffer.encodeUnsignedAsBytes(context, valBytes);
    }

    /**
     * Maps the Context's encoding to the character-set byte written with each string: ANSI_X34
     * gives 0, ISO8859_1 gives 5 and ISO10646_UCS2 gives 4. Any other encoding ends in
     * UnsupportedOperationException, so string writes fail instead of falling back to a default. A
     * null encoding makes the enum switch throw NullPointerException.
     */
    protected byte getStringEncoding() {
        switch (commContext.getEncoding()) {
            case ANSI_X34:
                return 0;
            case ISO8859_1:
                return 5;
            case ISO10646_UCS2:
                return 4;
        }
        throw new UnsupportedOperationException("String encoding " + commContext.getEncoding() + " is not supported");
    }
}
