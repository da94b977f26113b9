package com.callazo.green.web.util;

/**
 * Identifies an item by a long that is exchanged as a radix 36 string; for example 46655 is "zzz".
 */
public class ItemRef {
    private long ref;

    /**
     * Equal strings mean equal values, because each long has exactly one radix 36 form.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ItemRef) {
            return toString().equals(obj.toString());
        }
        return false;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Creates an ItemRef object from a radix 36 string.
     * @param value the item reference a radix 36 string.
     */
    public ItemRef(String value) {
        // Accepts upper or lower case, so "ZZZ" and "zzz" give the same ref; a null or
        // non-radix-36 string throws NumberFormatException.
        ref = Long.parseLong(value, 36);
    }

    public ItemRef(long ref) {
        this.ref = ref;
    }

    public long get() {
       return ref;
    }

    /**
     * ItemRef toString will return the item reference in radix 36
     * @return a radix 36 representation of this item reference.
     */
    public String toString() {
        // Always lower case, with a leading '-' for negative refs.
        return Long.toString(ref, 36);
    }

    public Long toLong() {
        return ref;
    }
}
