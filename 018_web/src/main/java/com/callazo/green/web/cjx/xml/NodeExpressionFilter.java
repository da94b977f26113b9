package com.callazo.green.web.cjx.xml;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

/**
 * Allows the nodes where the expression gives the value to match (any value when match is null);
 * a node where it doesn't evaluate is not allowed.
 */
public class NodeExpressionFilter implements NodeFilter {

    private final String expression;
    private final String match;

    public NodeExpressionFilter(String expression, String match) {
        this.expression = expression;
        this.match = match;
    }

    public boolean allowNode(CoreNode node) {
        try {
            String value = node.eval(expression);
            return match == null || match.equals(value);
        } catch (CoreExpressionException e) {
            return false;
        }
    }
}
