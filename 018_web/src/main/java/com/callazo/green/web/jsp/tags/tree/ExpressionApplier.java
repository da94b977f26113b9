package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.List;

/**
 * A filter that depends on values of its entries: the expressions (DataExpression) whose changes
 * can change its result, so a tree watches them.
 */
public interface ExpressionApplier {

    /** the expressions to watch for the entry (empty when none) */
    List getApplicable(DataEntry entry);

    /** whether a change of the attribute of the entry can change the result */
    boolean isApplicable(DataEntry entry, DataAttribute attr);
}
