/*
 * Predicate that accepts a CoreDataEntry only when its node's type is one of sixteen fixed codes.
 * Any object that is not a CoreDataEntry is accepted.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class AnalogPointFilter implements Predicate
{

	public boolean evaluate(Object object)
	{
		if (object instanceof CoreDataEntry)
		{
			CoreDataEntry dataEntry = (CoreDataEntry) object;
			CoreNode node = dataEntry.getCoreNode();
			int type = node.getNodeType();

			// The set includes 217, 218 and 219, the three codes MultistatePointFilter accepts.
			if (type == 211 || type == 212  || type == 213 || type == 217 || type == 218 || type == 219  || type == 287 || type == 241  || type == 242 || type == 243 || type == 244  || type == 245 || type == 246  || type == 247 || type== 248  || type == 609 )
				return true;
			return false;
		}

		return true;

	}

}
