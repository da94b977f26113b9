package com.callazo.green.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text for display in columns.
 */
public class CJStringTokenizer {
    private CJStringTokenizer() {
    }

    /**
     * Splits text into lines of at most width characters, breaking after the last space or path
     * separator that fits and else in the middle of a word. Line breaks in the text start a new
     * line. Null or "" gives one empty line.
     */
    public static String[] split(String text, int width) {
        List<String> lines = new ArrayList<String>();
        if (text == null || text.isEmpty() || width < 1) {
            lines.add(text == null ? "" : text);
            return lines.toArray(new String[0]);
        }
        for (String paragraph : text.split("\\r?\\n", -1)) {
            String rest = paragraph;
            while (rest.length() > width) {
                int cut = -1;
                for (int i = width - 1; i > 0; i--) {
                    char c = rest.charAt(i);
                    if (c == ' ' || c == '/' || c == '\\' || c == ':' || c == ';' || c == ',') {
                        cut = i + 1;
                        break;
                    }
                }
                if (cut <= 0)
                    cut = width;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut);
            }
            lines.add(rest);
        }
        return lines.toArray(new String[0]);
    }
}
