package com.callazo.green.common;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders texts as people read them: runs of digits compare by their number, so "pump2" comes
 * before "pump10"; the other parts compare by the locale's collation. Objects that are not texts
 * compare by their toString.
 */
public class StringWithNumbersComparator implements Comparator<Object> {
    private final Collator collator;

    public StringWithNumbersComparator(Locale locale) {
        collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(Object o1, Object o2) {
        String a = String.valueOf(o1);
        String b = String.valueOf(o2);
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int iEnd = runEnd(a, i);
            int jEnd = runEnd(b, j);
            String ra = a.substring(i, iEnd);
            String rb = b.substring(j, jEnd);
            int result;
            if (Character.isDigit(ra.charAt(0)) && Character.isDigit(rb.charAt(0))) {
                result = new java.math.BigInteger(ra).compareTo(new java.math.BigInteger(rb));
                if (result == 0)
                    result = ra.length() - rb.length();
            } else {
                result = collator.compare(ra, rb);
            }
            if (result != 0)
                return result;
            i = iEnd;
            j = jEnd;
        }
        return (a.length() - i) - (b.length() - j);
    }

    /** The end of the run of digits or of other characters that starts at start. */
    private static int runEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
            end++;
        return end;
    }
}
