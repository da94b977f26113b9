package com.callazo.green.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text conversions for the web: encoding and decoding of URL query parts.
 */
public class CJIO {
    private CJIO() {
    }

    /**
     * Encodes text as one part (a name or a value) of a URL query, in UTF-8: "a b&c" gives
     * "a+b%26c". Null gives null.
     */
    public static String urlQuery(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Decodes one part of a URL query made by urlQuery (or a browser). Null gives null; text that
     * is not validly encoded (a '%' not followed by two hex digits) is returned as it is.
     */
    public static String urlQueryToString(String query) {
        if (query == null)
            return null;
        try {
            return URLDecoder.decode(query, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return query;
        }
    }

    /**
     * Decodes the path of a URL: "%XX" escapes (of UTF-8 bytes) become their characters, while a
     * '+' stays a '+' (it means a space only in a query). Null gives null; text that is not
     * validly encoded is returned as it is.
     */
    public static String urlPathToString(String path) {
        if (path == null)
            return null;
        try {
            return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return path;
        }
    }

    /** The current date and time, as java.util.Date shows it. */
    public static String currentDate() {
        return new java.util.Date().toString();
    }
}
