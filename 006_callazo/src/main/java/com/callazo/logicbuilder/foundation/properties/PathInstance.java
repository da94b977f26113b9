package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A path and attribute pair. Two instances are equal when both parts are equal.
 */
public class PathInstance implements Path {

    private static final String REFERENCE_NAME_PREFIX = "[@reference-name='";

    private final String path;
    private final String attribute;

    public PathInstance(String path, String attribute) {
        this.path = path;
        this.attribute = attribute;
    }

    public String getPath() {
        return path;
    }

    public String getAttribute() {
        return attribute;
    }

    /**
     * Returns the reference name of the last node of the path, for example "secure" for
     * {@code DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']}, or null when the
     * last node has none.
     */
    public static String getLastNodeReferenceName(Path path) {
        List<String> nodes = splitIntoNodes(path.getPath());
        if (nodes.isEmpty()) {
            return null;
        }
        String lastNode = nodes.get(nodes.size() - 1);
        int start = lastNode.indexOf(REFERENCE_NAME_PREFIX);
        if (start == -1) {
            return null;
        }
        start += REFERENCE_NAME_PREFIX.length();
        int end = lastNode.indexOf('\'', start);
        return end == -1 ? null : lastNode.substring(start, end);
    }

    /**
     * Returns the path of the parent node (every node but the last), or null when the path has
     * only one node.
     */
    public static String getParentPath(Path path) {
        List<String> nodes = splitIntoNodes(path.getPath());
        if (nodes.size() < 2) {
            return null;
        }
        StringBuilder parent = new StringBuilder();
        for (int i = 0; i < nodes.size() - 1; i++) {
            if (i > 0) {
                parent.append('/');
            }
            parent.append(nodes.get(i));
        }
        return parent.toString();
    }

    /**
     * Makes the path of a full path as toString writes it, the attribute last:
     * {@code DIR[@reference-name='a']/REAL[@reference-name='b']/@value} gives the path of the REAL
     * node and the attribute "value". A full path without an attribute gives a null attribute.
     */
    public static Path createPathObjectFromFullPath(String fullPath) {
        List<String> nodes = splitIntoNodes(fullPath);
        if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).startsWith("@")) {
            return new PathInstance(fullPath, null);
        }
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < nodes.size() - 1; i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(nodes.get(i));
        }
        return new PathInstance(path.toString(), nodes.get(nodes.size() - 1).substring(1));
    }

    /**
     * Splits at each '/' that is outside a quoted reference name, so names may hold slashes.
     */
    private static List<String> splitIntoNodes(String path) {
        List<String> nodes = new ArrayList<String>();
        if (path == null) {
            return nodes;
        }
        StringBuilder node = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (c == '/' && !inQuote) {
                if (node.length() > 0) {
                    nodes.add(node.toString());
                }
                node.setLength(0);
            } else {
                node.append(c);
            }
        }
        if (node.length() > 0) {
            nodes.add(node.toString());
        }
        return nodes;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Path)) {
            return false;
        }
        Path otherPath = (Path) other;
        return same(path, otherPath.getPath()) && same(attribute, otherPath.getAttribute());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (path == null ? 0 : path.hashCode()) * 31 + (attribute == null ? 0 : attribute.hashCode());
    }

    public String toString() {
        return attribute == null ? String.valueOf(path) : path + "/@" + attribute;
    }
}
