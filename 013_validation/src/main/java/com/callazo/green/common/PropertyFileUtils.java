package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Changes to a properties file that keep its other lines (comments, order) as they are.
 */
public class PropertyFileUtils {
    private PropertyFileUtils() {
    }

    /**
     * Sets each of the properties in the file: a line "key=..." already there gets the new value in
     * its place; keys not there yet are added at the end.
     */
    public static void updatePropertyFile(File file, Properties props) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
        Set<String> left = new LinkedHashSet<>(props.stringPropertyNames());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!"))
                continue;
            int sep = line.indexOf('=');
            String key = (sep < 0 ? line : line.substring(0, sep)).trim();
            if (left.remove(key))
                lines.set(i, key + "=" + escapeValue(props.getProperty(key)));
        }
        for (String key : new java.util.TreeSet<>(left))
            lines.add(key + "=" + escapeValue(props.getProperty(key)));
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    private static String escapeValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c > 0xff)
                        sb.append(String.format("\\u%04x", (int) c));
                    else if (c == ' ' && i == 0)
                        sb.append("\\ ");
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
