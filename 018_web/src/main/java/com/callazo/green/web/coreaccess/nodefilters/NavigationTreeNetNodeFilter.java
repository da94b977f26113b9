package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes of the network navigation tree (/trees/network and below), or, made with
 * false, the nodes outside it.
 */
public class NavigationTreeNetNodeFilter implements NodeFilter {

    private static final String TREE = "/trees/network";

    private final boolean inTree;

    public NavigationTreeNetNodeFilter(boolean inTree) {
        this.inTree = inTree;
    }

    public boolean allowNode(CoreNode node) {
        String path = node.getFullPath();
        return inTree == (path.equals(TREE) || path.startsWith(TREE + "/"));
    }
}
