/*
 * Predicate that passes a CoreDataEntry only if its node type is one of eight fixed codes.
 * Anything that is not a CoreDataEntry passes.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class BinaryPointFilter implements Predicate
{

	public boolean evaluate(Object object)
	{
		if (object instanceof CoreDataEntry)
		{
			CoreDataEntry dataEntry = (CoreDataEntry) object;
			CoreNode node = dataEntry.getCoreNode();
			int type = node.getNodeType();

			if ( type == 214 || type == 215  || type == 216 || type == 286 || type == 249 || type == 250  || type == 251 || type== 610)
				return true;
			return false;

		}

		return true;

	}

}
