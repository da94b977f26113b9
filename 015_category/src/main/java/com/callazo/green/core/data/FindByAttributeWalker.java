package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the nodes at and below the node started from that have an attribute, or the attribute
 * with a value; the results come in the order of the walk, depth first.
 */
public class FindByAttributeWalker extends TreeWalker {
    private final NodeAttribute attribute;
    private final String value;
    private final List<CoreNode> results = new ArrayList<CoreNode>();

    /**
     * @param value the value the attribute must have; null for any
     */
    public FindByAttributeWalker(NodeAttribute attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    @Override
    protected void process(CoreNode node) throws Exception {
        if (node.hasAttribute(attribute) && (value == null || value.equals(node.getAttribute(attribute))))
            results.add(node);
        walkChildrenList(node.getChildren());
    }

    public List<CoreNode> getResults() {
        return results;
    }
}
