package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes of one node type.
 */
public class NodeTypeFilter implements NodeFilter {

    private final int[] nodeTypes;

    public NodeTypeFilter(int nodeType) {
        this(new int[] { nodeType });
    }

    /** Allows the nodes of any of the given node types. */
    public NodeTypeFilter(int[] nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    @Override
    public boolean allowNode(CoreNode node) {
        for (int nodeType : nodeTypes)
            if (node.getNodeType() == nodeType)
                return true;
        return false;
    }
}
