package com.callazo.green.web.data;

/**
 * An attribute of the entry at a path from an entry ("" for the entry itself).
 */
public class DataExpression {

    private final String path;
    private final DataAttribute attribute;

    public DataExpression(String path, DataAttribute attribute) {
        this.path = path == null ? "" : path;
        this.attribute = attribute;
    }

    public String getPath() {
        return path;
    }

    public DataAttribute getAttribute() {
        return attribute;
    }

    /** whether the expression is of the entry itself */
    public boolean isSelf() {
        return path.length() == 0;
    }

    public String toString() {
        return isSelf() ? String.valueOf(attribute) : path + "." + attribute;
    }
}
