/*
 * Reads BACnet property values from an ASNBuffer, passing a context number to each buffer call.
 * forContext selects that number and returns this, so a read can be chained onto it. Structured
 * values sit between open and close, which push and pop enclosing numbers on a stack. Typed reads
 * leave the number unchanged, so it carries over until forContext, getChoiceContext, open or close
 * changes it.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import gnu.trove.TIntStack;

import org.jetbrains.annotations.NotNull;

public class DecodingContext implements Decoder {
    protected final ASNBuffer buffer;
    protected final TIntStack contextStack = new TIntStack(5);
    /**
     * Context number for the next buffer call; -1 is both the starting value and the value open
     * resets it to.
     */
    protected int context = -1;

    public DecodingContext(ASNBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Primitive types read directly with the current number. Any other type is bracketed by an
     * opening tag and a closing tag around its own decode, so its fields are read one level
     * deeper.
     */
    @Override
    @NotNull
    public <P extends BACnetAny> P decode(@NotNull PropertyType<P> propType) throws EncodeDecodeException {
        try {
            if (propType instanceof PrimitivePropertyType)
                return ((PrimitivePropertyType<P>) propType).decodePrimitive(this);

            open();
            P result = propType.decode(this);
            close();

            return result;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Reads the context number at the buffer and also stores it, so the next typed read uses that
     * alternative's number without a separate forContext.
     */
    @Override
    public int getChoiceContext() throws EncodeDecodeException {
        try {
            return context = buffer.getContext();
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    public int getNextTagType() throws CommException {
        buffer.peekTag();
        return buffer.getTagType();
    }

    @Override
    @NotNull
    public DecodingContext forContext(int newContext) {
        this.context = newContext;
        return this;
    }

    /**
     * Consumes an opening tag for the current number and saves that number so the matching close
     * consumes a closing tag with the same number. Every open must be paired with a close.
     */
    @Override
    public void open() throws CommException {
        buffer.decodeOpen(context);
        contextStack.push(context);
        context = -1;
    }

    @Override
    public void close() throws CommException {
        context = contextStack.pop();
        buffer.decodeClose(context);
    }

    @Override
    public boolean isContext(int context) throws CommException {
        return buffer.isContext(context);
    }

    /**
     * True at the end of the buffer, or at a closing tag for the innermost open level, using -1
     * when no level is open.
     */
    @Override
    public boolean isClose() throws CommException {
        return !buffer.hasMore() || buffer.isClose(contextStack.size() == 0 ? -1 : contextStack.peek());
    }

    @Override
    public void nil() throws CommException {
        buffer.decodeNull(context);
    }

    @Override
    public boolean[] bitString() throws CommException {
        return buffer.decodeBitStringAsBoolArray(context);
    }

    @Override
    public boolean bool() throws CommException {
        return buffer.decodeBoolean(context);
    }

    @Override
    public CJDateContent date() throws CommException {
        byte[] bytes = buffer.decodeDate(context);
        CJDateContent dc = new CJDateContent();
        dc.fromASN(bytes);
        return dc;
    }

    @Override
    public double doubleReal() throws CommException {
        return buffer.decodeDouble(context);
    }

    @Override
    public byte[] enumerated() throws CommException {
        return buffer.decodeEnumeratedAsByteArray(context);
    }

    @Override
    public byte[] integer() throws CommException {
        return buffer.decodeIntegerAsByteArray(context);
    }

    @Override
    public byte[] octetString() throws CommException {
        return buffer.decodeOctetString(context);
    }

    @Override
    public int objectId() throws CommException {
        return buffer.decodeObjectId(context);
    }

    @Override
    public float real() throws CommException {
        return buffer.decodeReal(context);
    }

    @Override
    public String string() throws CommException {
        return buffer.decodeCharacterString(context);
    }

    @Override
    public CJTimeContent time() throws CommException {
        byte[] bytes = buffer.decodeTime(context);
        CJTimeContent tc = new CJTimeContent();
        tc.fromASN(bytes);
        return tc;
    }

    @Override
    public byte[] unsigned() throws CommException {
        return buffer.decodeUnsignedAsByteArray(context);
    }

    /**
     * Builds a short big-endian from at most the first two bytes, sign-extending the first byte
     * when signed. Signed {0xFF, 0x38} gives 0xFF00 | 0x38 = -200, unsigned {0x01, 0x2C} gives 256
     * + 44 = 300, and signed {0x80} gives -128. An empty array gives 0 when unsigned but throws
     * ArrayIndexOutOfBoundsException when signed.
     */
    @Override
    public short convertToShort(byte[] bytes, boolean signed){
        short value = 0;
        int length = Math.min(bytes.length, 2);
        int i = 0;
        if (signed) {
            byte b = bytes[i++];
            length--;
            value |= b << (length << 3); // short is guaranteed to be two bytes long
        }

        length--;
        for (; length >= 0; i++, length--)
            value |= (bytes[i] & 0xFF) << (length << 3);

        return value;
    }

    @Override
    public int convertToInt(byte[] bytes, boolean signed){
    	return ASNBuffer.convertToInt(bytes, signed);
    }

    @Override
    public long convertToLong(byte[] bytes, boolean signed){
    	return ASNBuffer.convertToLong(bytes, signed);
    }
}
