/*
 * Pairs a node filter, applied through NodeFilterPredicate, with one DataExpression and an
 * optional rule Predicate. getApplicable returns a one-element list holding that expression, or
 * the empty list when a rule is set and rejects the entry. isApplicable matches an attribute by
 * value and applies the same rule. Each constructor builds the list once, and every call returns
 * that same list.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.Predicate;

/**
 * {@link ExpressionApplier} which applies a single expression, optionally limited by a rule.
 */
public class CoreExpressionFilter extends NodeFilterPredicate implements ExpressionApplier
{

	DataExpression expression;
	List list;
	Predicate rule;

	public CoreExpressionFilter(NodeFilter filter, DataAttribute attribute, Predicate rule)
	{
		super(filter);
		list = new ArrayList();
		expression = new DataExpression("", attribute);
		list.add(expression);
		this.rule = rule;
	}

	public CoreExpressionFilter(NodeFilter filter, String expression, Predicate rule)
	{
		super(filter);
		list = new ArrayList();
		DataAttribute attribute;
		// Splits on the last dot: "a.b.attr" gives the path "a.b" and the attribute "attr". With
		// no dot the whole string becomes the attribute and the path is empty.
		int attrIndex = expression.lastIndexOf("."); //doesn't include the '.'
		if(attrIndex < 0)
		{
			attribute = CoreDataAttribute.create(expression);
			this.expression = new DataExpression("", attribute);
		}
		else
		{
			attribute = CoreDataAttribute.create(expression.substring(attrIndex+1));
			this.expression = new DataExpression(expression.substring(0, attrIndex), attribute);
		}
		list.add(this.expression);
		this.rule = rule;
	}

	public CoreExpressionFilter(NodeFilter filter, DataExpression expression, Predicate rule)
	{
		super(filter);
		list = new ArrayList();
		this.expression = expression;
		list.add(expression);
		this.rule = rule;

	}

	public List getApplicable(DataEntry entry)
	{
		// A null rule means no restriction.
		if(rule != null && !rule.evaluate(entry))
			return Collections.EMPTY_LIST;

		return list;
	}

	public boolean isApplicable(DataEntry entry, DataAttribute attr)
	{
		// Compares the attributes' values, not the attribute objects.
		if(expression.getAttribute().getValue().equals(attr.getValue()))
		{
			if(rule == null || rule.evaluate(entry))
				return true;
		}
		return false;
	}
}
