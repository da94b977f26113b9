package com.callazo.green.core.data.category;

import com.callazo.green.core.data.NodeType;

/**
 * A category of the core's node types, named as in the node type table (see NodeType); it is
 * what the "trendCategory" bean makes for a category name.
 */
public class NodeTypeCategory implements Category {
    private final int category;

    /**
     * @throws IllegalArgumentException when the table has no such category
     */
    public NodeTypeCategory(String categoryName) {
        try {
            this.category = NodeType.toCategory(categoryName);
        } catch (NodeType.CategoryTypeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public short[] getNodeTypes() {
        return NodeType.getNodeTypes(category);
    }

    @Override
    public boolean contains(short type) {
        return NodeType.isInCategory(type, category);
    }
}
