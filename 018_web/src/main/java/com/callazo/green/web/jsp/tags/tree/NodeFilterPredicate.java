package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

/**
 * Encapsulates a {@link NodeFilter} into a Predicate by first testing to ensure that the DataEntry is a CoreDataEntry
 */
public class NodeFilterPredicate implements Predicate
{

	private NodeFilter filter;

	public NodeFilterPredicate(NodeFilter filter)
	{
		this.filter = filter;
	}

	public boolean evaluate(Object object)
	{
		// Unlike the node-type filters, objects that are not a CoreDataEntry are rejected here.
		if(object instanceof CoreDataEntry)
		{
			CoreDataEntry entry = (CoreDataEntry)object;
			return filter.allowNode(entry.getCoreNode());

		}
		return false;
	}

}
