package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes of the geographic navigation tree (/trees/geographic and below), or, made with
 * false, the nodes outside it.
 */
public class NavigationTreeGeoNodeFilter implements NodeFilter {

    private static final String TREE = "/trees/geographic";

    private final boolean inTree;

    public NavigationTreeGeoNodeFilter(boolean inTree) {
        this.inTree = inTree;
    }

    public boolean allowNode(CoreNode node) {
        String path = node.getFullPath();
        return inTree == (path.equals(TREE) || path.startsWith(TREE + "/"));
    }
}
