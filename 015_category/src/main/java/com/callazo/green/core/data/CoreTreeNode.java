package com.callazo.green.core.data;

/**
 * The root of one of the trees: a node directly below "/trees".
 */
public class CoreTreeNode extends CoreNode {
    CoreTreeNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Whether this is the root of the geographic tree. */
    public boolean isGeoTreeRoot() {
        return getPath().equals("/trees/geographic");
    }
}
