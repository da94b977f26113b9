/*
 * Predicate that accepts a CoreDataEntry only for node types 217, 218 and 219, and accepts any
 * object that is not a CoreDataEntry. These three codes are also in both analog filters' sets.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class MultistatePointFilter implements Predicate
{
	public boolean evaluate(Object object)
	{
		if (object instanceof CoreDataEntry)
		{
			CoreDataEntry dataEntry = (CoreDataEntry) object;
			CoreNode node = dataEntry.getCoreNode();
			int type = node.getNodeType();

			if (type == 217 || type == 218 || type == 219)
				return true;
			return false;
		}

		return true;

	}

	}
