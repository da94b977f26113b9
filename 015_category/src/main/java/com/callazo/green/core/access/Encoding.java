package com.callazo.green.core.access;

/**
 * How a value lies in the octets of a file: a whole number without or with sign, a real number
 * (IEEE 754, 4 or 8 octets) or text (one octet per character, ISO 8859-1).
 */
public enum Encoding {
    UNSIGNED,
    SIGNED,
    REAL,
    TEXT;

    /** The encoding of the name; UNSIGNED for none or an unknown one. */
    public static Encoding fromName(String name) {
        for (Encoding e : values())
            if (e.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                return e;
        return UNSIGNED;
    }
}
