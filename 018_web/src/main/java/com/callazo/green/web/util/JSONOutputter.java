/*
 * Turns a map into the JSON object text a page's script reads, writing every key and each non-null
 * value as a quoted, escaped string.
 */
package com.callazo.green.web.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes values in the JSON form a page's script reads.
 */
public class JSONOutputter {

    /**
     * @return the map as a JSON object of strings ({"key":"value",...}); null values as null
     */
    public static String createJSONFormatForMap(Map map) {
        StringBuilder json = new StringBuilder("{");
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys go through String.valueOf, so a null key becomes the string "null".
            json.append('"').append(string(String.valueOf(entry.getKey()))).append("\":");
            if (entry.getValue() == null)
                json.append("null");
            else
                json.append('"').append(string(entry.getValue().toString())).append('"');
            // A comma goes only between entries; an empty map gives "{}".
            if (it.hasNext())
                json.append(',');
        }
        return json.append('}').toString();
    }

    private static String string(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c == '<')
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.toString();
    }
}
