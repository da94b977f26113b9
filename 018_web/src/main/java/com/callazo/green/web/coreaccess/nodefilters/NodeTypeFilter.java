package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes of one node type.
 */
public class NodeTypeFilter extends NodeFilter {

    private final int nodeType;

    public NodeTypeFilter(int nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public boolean allowNode(CoreNode node) {
        return node.getNodeType() == nodeType;
    }
}
