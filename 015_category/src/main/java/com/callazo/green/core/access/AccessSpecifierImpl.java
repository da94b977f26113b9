package com.callazo.green.core.access;

import com.callazo.green.core.data.AccessSpecifier;

/**
 * An access specifier read from a node's ACCESS attribute, written
 * "method[,object[,offset[,size[,encoding]]]]": for example "bfile,FILE:3,16,4,unsigned" (4 octets
 * from octet 16 of file object 3, a whole number), "bprop,AV:1,85" (the present value of AV:1),
 * "sub" or "par". Missing numbers are 0; a missing encoding is UNSIGNED.
 */
public class AccessSpecifierImpl implements AccessSpecifier {
    private final String method;
    private final String object;
    private final int offset;
    private final int size;
    private final Encoding encoding;
    private final String device;

    /** The specifier written in text, for a value in the device device ("8:instance", "8:-1" for none). */
    public AccessSpecifierImpl(String text, String device) {
        this.device = device;
        String[] parts = (text == null ? "" : text).split(",", -1);
        method = parts[0].trim();
        object = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim() : null;
        offset = number(parts, 2);
        size = number(parts, 3);
        encoding = Encoding.fromName(parts.length > 4 ? parts[4] : null);
    }

    private static int number(String[] parts, int i) {
        try {
            return parts.length > i ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public AccessMethod getMethodAsEnum() {
        return AccessMethod.fromName(method);
    }

    @Override
    public String getObject() {
        return object;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getDevice() {
        return device;
    }

    public Encoding getEncodingAsEnum() {
        return encoding;
    }

    @Override
    public String toString() {
        return method + (object == null ? "" : "," + object + "," + offset + "," + size + "," + encoding.name().toLowerCase());
    }
}
