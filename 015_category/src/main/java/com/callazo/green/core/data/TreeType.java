package com.callazo.green.core.data;

/**
 * The trees of the store (see CoreNode.getTreeType).
 */
public class TreeType {
    private TreeType() {
    }

    /** Whether the node is the root of one of the trees ("/trees/geographic", "/trees/network", ...). */
    public static boolean isTreeRoot(CoreNode node) {
        CoreNode parent = node.getParent();
        return parent != null && parent.getPath().equals("/trees");
    }
}
