/*
 * Turns a two-state force setting into the underlying force level and back. A written "1" becomes
 * level 4, and "0" stays 0. The read comes from the sibling "force_status" node after a make-fresh
 * call: 0 reads as "0", 4 or more as "1", 1 to 3 as null, and anything else throws.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class CcnWapForceLevelValueBinder extends PrimitiveValueBinder
{
	public void setValue(Association assoc, String value)
	{
		// A null value skips the mapping and goes straight to the primitive write. Any value other
		// than "0" or "1" notifies the user with code 3000 and writes nothing.
		if (value != null)
		{
			if ("0".equals(value))
			{
				value = "0";
			}
			else
			{
				if ("1".equals(value))
				{
					value = "4";
				}
				else
				{
					((CoreAssociation)assoc).getNode().getSession().getUserSession().notifyUserOfError(3000, "Problem setting force value");
					return;
				}
			}
		}

		super.setValue(assoc, value);
	}

	public String getValue(Association assoc) throws CoreExpressionException
	{
		try
		{
			CoreNode node = ((CoreAssociation)assoc).getNode();
			CoreNode forceStatus = node.getParent().getExpectedChild("force_status");
			forceStatus.makeFresh(1);
			String value = forceStatus.getValueString();

			if (value == null)
			{
				return value;
			}

			int currentLevel = 0;
			try
			{
				currentLevel = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				throw new CoreExpressionException("Invalid value for force level", e);
			}

			if (currentLevel == 0)
			{
				value = "0";
				return value;
			}

			if (currentLevel >= 4)
			{
				value = "1";
				return value;
			}

			if (currentLevel >= 1 && currentLevel <= 3)
			{
				// Levels 1 to 3 have no two-state equivalent, so null is returned instead of a
				// value.
				return null;
			}
			else
			{
				throw new CoreExpressionException("Force value out of range");
			}
		}
		catch (CJException e)
		{
			throw new CoreExpressionException(e.getMessage(), e);
		}
	}
}
