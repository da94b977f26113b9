/*
 * Allows a node when it is in at least one of the categories, which are checked in order until the
 * first match.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes in any of the given categories.
 */
public class NodeCategoryFilter implements NodeFilter {

    private final int[] categories;

    public NodeCategoryFilter(int category) {
        this(new int[] { category });
    }

    public NodeCategoryFilter(int[] categories) {
        this.categories = categories;
    }

    public boolean allowNode(CoreNode node) {
        // With an empty array no node passes.
        for (int category : categories)
            if (node.isInCategory(category))
                return true;
        return false;
    }
}
