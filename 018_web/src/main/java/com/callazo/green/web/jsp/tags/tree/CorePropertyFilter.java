package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.cjx.xml.NodeExpressionFilter;

import org.apache.commons.collections.Predicate;

/**
 * Allows the entries whose property (the expression) has the value to match; the property is
 * watched on the entries the rule accepts.
 */
public class CorePropertyFilter extends CoreExpressionFilter {

    public CorePropertyFilter(String expression, String match, Predicate applierRule) {
        super(new NodeExpressionFilter(expression, match), expression, applierRule);
    }
}
