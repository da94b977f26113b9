package com.callazo.green.report.layout;

/**
 * How a report lays out its rows: as a plain table, or as a tree whose first column is indented
 * by the depth of each row (one physical column per level).
 */
public enum FormatType {
    TABLE, NESTED_TREE;

    /** The type of the name (any case, "nested_tree" or "table"); TABLE for none or an unknown one. */
    static FormatType fromName(String name) {
        for (FormatType type : values()) {
            if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                return type;
        }
        return TABLE;
    }
}
