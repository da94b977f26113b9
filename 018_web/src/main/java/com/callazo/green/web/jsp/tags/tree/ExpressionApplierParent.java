package com.callazo.green.web.jsp.tags.tree;

import javax.servlet.jsp.tagext.Tag;

/**
 * A tag that takes the expression appliers of the filter tags nested in it.
 */
public interface ExpressionApplierParent {

    Tag getParent();

    void addExpressionApplier(ExpressionApplier applier);
}
