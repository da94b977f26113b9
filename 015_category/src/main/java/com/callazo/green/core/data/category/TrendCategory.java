package com.callazo.green.core.data.category;

import com.callazo.green.core.data.NodeType;

/**
 * The trend node types: those in the node type table's category "trend".
 */
public class TrendCategory {
    /** The name of the category in the node type table. */
    static final String CATEGORY_NAME = "trend";

    private TrendCategory() {
    }

    /** Whether the node type is a trend's; false when the table has no category "trend". */
    public static boolean isTrend(short nodeType) {
        try {
            return NodeType.isInCategory(nodeType, NodeType.toCategory(CATEGORY_NAME));
        } catch (NodeType.CategoryTypeException e) {
            return false;
        }
    }
}
