package com.callazo.green.web.util;

/**
 * Undoes what the pages do to a password (login, change password, first-time setup) and to the
 * names and values of a download link before sending them: each UTF-16 character is sent as four
 * hexadecimal digits (CJMaker.makeString of the pages' _common/cjmaker.js), so the
 * value passes forms and URLs unchanged whatever characters it holds.
 *
 * A text that is not of that form (not four hexadecimal digits per character) was not converted
 * and is returned as it is.
 */
public class SimpleConverter {

    /**
     * @param converted what a page sent, or null
     * @return the text the user entered; null for null
     */
    public String revert(String converted) {
        if (converted == null) {
            return null;
        }
        char[] chars = revertToChars(converted);
        return new String(chars);
    }

    /**
     * Like revert, but as characters that the caller can clear after use.
     */
    public static char[] revertToChars(String converted) {
        int length = converted.length();
        if (length % 4 != 0) {
            return converted.toCharArray();
        }
        char[] chars = new char[length / 4];
        for (int i = 0; i < chars.length; i++) {
            int value = 0;
            for (int j = 0; j < 4; j++) {
                int digit = Character.digit(converted.charAt(i * 4 + j), 16);
                if (digit < 0) {
                    java.util.Arrays.fill(chars, '\0');
                    return converted.toCharArray();
                }
                value = (value << 4) | digit;
            }
            chars[i] = (char) value;
        }
        return chars;
    }
}
