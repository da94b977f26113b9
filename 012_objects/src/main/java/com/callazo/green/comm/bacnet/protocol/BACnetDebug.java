package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

/**
 * Text forms of BACnet values, for messages and consoles.
 */
public class BACnetDebug {
    private BACnetDebug() {
    }

    /** An object identifier as "short type name:instance", e.g. "AV:1"; unknown types by number. */
    public static String tsObjid(int objid) {
        BACnetObjectsSupported type = BACnetObjectsSupported.forType(BACnet.getObjidType(objid));
        return (type != null ? type.getShortName() : Integer.toString(BACnet.getObjidType(objid)))
                + ":" + (objid & 0x3FFFFF);
    }

    /**
     * The application-tagged values left in the buffer as text, separated by ", "; the rest,
     * from the first context tag on, in hex.
     */
    public static String tsValues(ASNBuffer b) {
        StringBuilder sb = new StringBuilder();
        try {
            while (b.hasMore()) {
                b.peekTag();
                if (b.isContextTag())
                    break;
                if (sb.length() > 0)
                    sb.append(", ");
                switch (b.getTagType()) {
                    case ASNBuffer.TAG_NULL: b.decodeNull(-1); sb.append("null"); break;
                    case ASNBuffer.TAG_BOOLEAN: sb.append(b.decodeBoolean(-1)); break;
                    case ASNBuffer.TAG_UNSIGNED: sb.append(b.decodeUnsignedAsLong(-1)); break;
                    case ASNBuffer.TAG_SIGNED: sb.append(b.decodeInteger(-1)); break;
                    case ASNBuffer.TAG_REAL: sb.append(b.decodeReal(-1)); break;
                    case ASNBuffer.TAG_DOUBLE: sb.append(b.decodeDouble(-1)); break;
                    case ASNBuffer.TAG_CHARACTER_STRING: sb.append(b.decodeCharacterString(-1)); break;
                    case ASNBuffer.TAG_ENUMERATED: sb.append(b.decodeEnumerated(-1)); break;
                    case ASNBuffer.TAG_OBJECT_ID: sb.append(tsObjid(b.decodeObjectId(-1))); break;
                    case ASNBuffer.TAG_DATE: {
                        CJDateContent d = new CJDateContent();
                        d.fromASN(b.decodeDate(-1));
                        sb.append(d);
                        break;
                    }
                    case ASNBuffer.TAG_TIME: {
                        CJTimeContent t = new CJTimeContent();
                        t.fromASN(b.decodeTime(-1));
                        sb.append(t);
                        break;
                    }
                    case ASNBuffer.TAG_BIT_STRING:
                        for (boolean bit : b.decodeBitStringAsBoolArray(-1))
                            sb.append(bit ? '1' : '0');
                        break;
                    default:
                        for (byte x : b.decodeOctetString(-1))
                            sb.append(String.format("%02X", x & 0xFF));
                }
            }
            if (b.hasMore())
                sb.append(sb.length() > 0 ? ", " : "").append(new ASNBuffer(b.readBytes(b.remaining())));
        } catch (CommException e) {
            sb.append(" ?");
        }
        return sb.toString();
    }
}
