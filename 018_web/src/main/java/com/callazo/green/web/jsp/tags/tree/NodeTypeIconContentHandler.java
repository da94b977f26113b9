/*
 * Content handler that exposes a node's alternate-icon attribute as read-only tree content. It
 * watches only that attribute, so only a change to it marks the content as changed. An icon path
 * ending in "blank.gif" is reported as null. setData does nothing and isEditable is always false.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

public class NodeTypeIconContentHandler implements ContentHandler
{
	private String key;
	DataAttribute alticon = CoreDataAttribute.create(CoreNode.ALT_ICON);
	List expressions;

	public NodeTypeIconContentHandler(String key)
	{
		super();
		this.key = key;
		expressions = new ArrayList();
		expressions.add(new DataExpression("", alticon));
	}

	public String getKey()
	{
		return key;
	}

	public List getChangeExpressions(DataEntry entry)
	{
		return expressions;
	}

	@Override
	public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged)
	{
		return alticon.equals(attributeChanged);
	}

	public Object getData(DataEntry entry, Item ancestor)
	{
		String retval = (String)entry.getAttribute(alticon);
		// This is a suffix match, so both "img/blank.gif" and "x_blank.gif" become null.
		if(retval.endsWith("blank.gif"))
			retval = null;
		return retval;
	}

	public void setData(DataEntry entry, Object data) throws CJException
	{

	}

	/**
	 * Returns the empty string for every entry. Being protected, it can be overridden by
	 * subclasses.
	 */
	protected String getIconInformation(DataEntry iconEntry)
	{
		return "";
	}

	public boolean isEditable(DataEntry entry)
	{
		return false;
	}
}
