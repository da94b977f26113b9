/*
 * Reads the forced value from the sibling "present_value" node after a make-fresh call. A write
 * stores the value through the primitive binder and then writes "4" to the sibling "force_level"
 * node, in that order. Any CJException from the read is wrapped as an expression error.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class CcnWapForceValueValueBinder extends PrimitiveValueBinder
{

	public String getValue(Association assoc) throws CoreExpressionException
	{
		try
		{
			CoreNode node = ((CoreAssociation)assoc).getNode();
			CoreNode presentValue = node.getParent().getExpectedChild("present_value");
			presentValue.makeFresh(1);
			return presentValue.getValueString();
		}
		catch (CJException e)
		{
			throw new CoreExpressionException(e.getMessage(), e);
		}
	}

	public void setValue(Association assoc, String value)
	{
		super.setValue(assoc, value);
		CoreNode node = ((CoreAssociation)assoc).getNode();
		CoreNode levelNode = node.getParent().getExpectedChild("force_level");
		// This write happens even if the value write before it stored nothing, because no result
		// from super.setValue is checked.
		levelNode.setValueString("4"); // set the force_level to 4
	}
}
