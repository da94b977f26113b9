package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the children of a node by their node types.
 */
public class NodeTypeSort {
    private NodeTypeSort() {
    }

    /**
     * Gives the children of the node their SORT attribute (0, 1, ...) in the order of their node
     * types, then of their current SORT, then of their paths.
     */
    public static void sortMyChildren(CoreNode parent) {
        List<CoreNode> children = new ArrayList<CoreNode>(parent.getChildren());
        children.sort(Comparator.comparingInt((CoreNode child) -> child.getNodeType())
                .thenComparingInt(CoreNode::getSort).thenComparing(CoreNode::getPath));
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getSort() != i)
                children.get(i).setIntAttribute(CoreNodeConstants.SORT, i);
        }
    }
}
