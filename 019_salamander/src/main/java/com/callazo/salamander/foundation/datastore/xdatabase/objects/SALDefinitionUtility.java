package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.salamander.foundation.datastore.definitions.Sortable;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the library definitions: null-safe comparison, short dumps of binary data and
 * quoted names for messages, and sort orders.
 */
public class SALDefinitionUtility {

    private SALDefinitionUtility() {
    }

    /** True when both are null or equal; arrays compare by content. */
    public static boolean areEqual(Object one, Object two) {
        if (one == two)
            return true;
        if (one == null || two == null)
            return false;
        if (one instanceof byte[] && two instanceof byte[])
            return Arrays.equals((byte[]) one, (byte[]) two);
        return one.equals(two);
    }

    /** A short description of binary data for toString: its length and a hash of its content. */
    public static String dumpToStringForData(byte[] data) {
        if (data == null)
            return "null";
        return "[" + data.length + " bytes, hash " + Integer.toHexString(Arrays.hashCode(data)) + "]";
    }

    /** The text in single quotes, with quotes inside doubled; null stays "null". */
    public static String getCorrectlyQuotedString(String text) {
        if (text == null)
            return "null";
        return "'" + text.replace("'", "''") + "'";
    }

    /** One more than the highest sort order of the list (0 for an empty list). */
    public static long getUniqueSortOrder(List<? extends Sortable> sortables) {
        long highest = -1;
        if (sortables != null) {
            for (Sortable sortable : sortables)
                highest = Math.max(highest, sortable.getSortOrder());
        }
        return highest + 1;
    }
}
