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

    /** The current time in milliseconds since 1970 (UTC). */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Escapes text for HTML element content or an attribute value: &amp;, &lt;, &gt; and &quot;.
     * Null gives "".
     */
    public static String html(String text) {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Encodes text as one segment of a URL path (or a host name with its port), in UTF-8: "a b/c"
     * gives "a%20b%2Fc"; a ':' (allowed in a path segment) stays, so "host:8443" stays as it is.
     * Null gives null.
     */
    public static String urlPath(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%3A", ":");
    }

    /**
     * Splits text at the separator; with trim, each part is trimmed and empty parts are left out
     * ("/a/ b//" gives ["a", "b"]). Null gives null.
     */
    public static String[] splitIntoArray(String text, String separator, boolean trim) {
        if (text == null)
            return null;
        java.util.List<String> parts = new java.util.ArrayList<String>();
        for (String part : text.split(java.util.regex.Pattern.quote(separator), -1)) {
            if (trim) {
                part = part.trim();
                if (part.isEmpty())
                    continue;
            }
            parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Escapes text for WML (the small-screen pages): as XML, and '$' doubled (WML reads "$" as a
     * variable). Null gives "".
     */
    public static String wml(String text) {
        return text == null ? "" : xml(text).replace("$", "$$");
    }

    /**
     * Encodes the characters that delimit the fields and lines of messages sent to the user's
     * pages ('%', '|', ';', tab, CR, LF) as "%XX", so a text such as a stack trace stays one field.
     * Null gives null.
     */
    public static String encodeDelimiters(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == '|' || c == ';' || c == '\t' || c == '\r' || c == '\n')
                out.append('%').append(String.format("%02X", (int) c));
            else
                out.append(c);
        }
        return out.toString();
    }

    /** The current date and time, as java.util.Date shows it. */
    public static String currentDate() {
        return new java.util.Date().toString();
    }

    /**
     * Escapes text for XML character data or an attribute value: &amp;, &lt;, &gt;, &quot; and
     * &apos;. Null gives null.
     */
    public static String xml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The value in upper-case hexadecimal, at least digits long (padded with zeros). */
    public static String toHex(int value, int digits) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (hex.length() < digits)
            hex.insert(0, '0');
        return hex.toString();
    }

    /**
     * Fits text into a column of the given width: cut to the width when longer, else padded with
     * spaces on the right (leftAlign) or on the left. Null counts as "".
     */
    public static String formatToLength(String text, int length, boolean leftAlign) {
        String value = text == null ? "" : text;
        if (value.length() >= length)
            return value.substring(0, length);
        StringBuilder pad = new StringBuilder(length);
        for (int i = value.length(); i < length; i++)
            pad.append(' ');
        return leftAlign ? value + pad : pad + value;
    }

    /** The throwable's stack trace (with its causes) as text, as printStackTrace would print it. */
    public static String traceToString(Throwable t) {
        java.io.StringWriter text = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(text, true));
        return text.toString();
    }

    /** The bytes as hexadecimal digits, two per byte, upper case ("0A1B"). */
    public static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * The bytes written as hexadecimal digits, two per byte; a leading "0x" and spaces between the
     * bytes are allowed.
     * @throws NumberFormatException when the text is no such byte string
     */
    public static byte[] stringToByteArray(String text) {
        String hex = text.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X"))
            hex = hex.substring(2);
        hex = hex.replace(" ", "");
        if (hex.length() % 2 != 0)
            throw new NumberFormatException("Odd number of hex digits: " + text);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** A length of time as up time is shown, e.g. "2 days 03:04:05". */
    public static String buildUptimeText(long amount, java.util.concurrent.TimeUnit unit) {
        long seconds = unit.toSeconds(amount);
        long days = seconds / 86400;
        return String.format("%d day%s %02d:%02d:%02d", days, days == 1 ? "" : "s",
                (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
    }

    /** A number in plain decimal digits, as the web pages and the command line show counts. */
    public static String numToString(int number) {
        return Integer.toString(number);
    }

    public static String numToString(long number) {
        return Long.toString(number);
    }

    /**
     * Escapes text for use inside a JavaScript string literal in single or double quotes (and in a
     * script element): backslash, both quotes, line ends, tabs and other control characters, and
     * '<' (so "</script>" cannot end the element). Null gives null.
     */
    public static String js(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '<': out.append("\\x3C"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029)
                        out.append(String.format("\\u%04X", (int) c));
                    else
                        out.append(c);
            }
        }
        return out.toString();
    }
}
