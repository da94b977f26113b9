/*
 * Holds a value as text together with its application data type number, and writes it into an
 * ASNBuffer by parsing the text according to that type's rules. The encode method picks the parse
 * by type. Any parse failure comes out as a CommException that names the text and the type.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A value typed as text with its application data type: 0 null, 1 boolean, 2 unsigned, 3 integer,
 * 4 real, 5 double, 6 octet string (hex), 7 character string, 8 bit string ("1011"), 9 enumerated,
 * 10 date (month/day/year), 11 time (hour:minute:second).
 */
public class BACnetAnyType {
    private final String value;
    private final int datatype;

    public BACnetAnyType(String value, int datatype) {
        this.value = value;
        this.datatype = datatype;
    }

    public String getValue() {
        return value;
    }

    public int getDatatype() {
        return datatype;
    }

    /** Writes the value with its application tag, or in context tag ctx when ctx is 0 or up. */
    void encode(ASNBuffer b, int ctx) throws CommException {
        // Only type 0 may lack a value. A null value with any other type is refused before any
        // parsing.
        if (value == null && datatype != 0)
            throw new CommException("No value for data type " + datatype, 255);
        // Every type parses the trimmed text except the character string, which is written from
        // the value as given.
        String v = value == null ? "" : value.trim();
        try {
            switch (datatype) {
                case 0: b.encodeNull(ctx); break;
                // "true" or "active" in any case, or exactly "1", gives true. Any other text, such
                // as "on" or "yes", gives false.
                case 1: b.encodeBoolean(ctx, v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("active")); break;
                // The text is parsed as a long, so unsigned values above Integer.MAX_VALUE, such
                // as 3000000000, still parse.
                case 2: b.encodeUnsignedAsLong(ctx, Long.parseLong(v)); break;
                case 3: b.encodeInteger(ctx, Integer.parseInt(v)); break;
                case 4: b.encodeReal(ctx, Float.parseFloat(v)); break;
                case 5: b.encodeDouble(ctx, Double.parseDouble(v)); break;
                case 6: {
                    byte[] o = BACnetDebug.fsDataArray(v);
                    b.encodeOctetString(ctx, o, o.length);
                    break;
                }
                case 7: b.encodeCharacterString(ctx, value, (byte) 0); break;
                case 8: {
                    // Each character gives one bit: '1' sets it and any other character clears it,
                    // so "1011" gives true, false, true, true.
                    boolean[] bits = new boolean[v.length()];
                    for (int i = 0; i < bits.length; i++)
                        bits[i] = v.charAt(i) == '1';
                    b.encodeBitString(ctx, bits);
                    break;
                }
                case 9: b.encodeEnumerated(ctx, Integer.parseInt(v)); break;
                case 10: {
                    String[] p = v.split("/");
                    // The text is month/day/year, so p[2] is the year and p[0] - 1 the month,
                    // because Calendar counts months from 0. Text with fewer than three parts
                    // fails on the index and is reported below.
                    Calendar c = new GregorianCalendar(Integer.parseInt(p[2]), Integer.parseInt(p[0]) - 1, Integer.parseInt(p[1]));
                    b.encodeDate(ctx, CJDateContent.fromCalendar(c).toASN(), 4);
                    break;
                }
                case 11: {
                    String[] p = v.split(":");
                    // A missing minute or second counts as 0, so "8:30" is 8:30:00 and "8" is
                    // 8:00:00. Hundredths are always 0.
                    b.encodeTime(ctx, new CJTimeContent(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0,
                            p.length > 2 ? Integer.parseInt(p[2]) : 0, 0).toASN(), 4);
                    break;
                }
                default:
                    throw new CommException("Unknown data type " + datatype, 255);
            }
        } catch (RuntimeException e) {
            // A CommException, such as the one for an unknown type, passes through unchanged.
            // Other failures, like NumberFormatException, are wrapped with the offending text.
            if (e instanceof CommException)
                throw e;
            throw new CommException("\"" + value + "\" is no value of data type " + datatype, 255, e);
        }
    }
}
