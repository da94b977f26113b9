/*
 * Supplies a set definition listing the IVu link devices found in a data session, keyed by each
 * device's reference name and labelled by its display name. The session must be given through
 * setCs before getKeyValuePairs is called; until then, or after it is cleared, the list is empty.
 * The other set-definition methods are no-ops or return null, and hasChanged always returns false,
 * so the list is only rebuilt when getKeyValuePairs is called again.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CcnCustomEquipmentValueBinder implements NoCoreNodeSetDefinitionValueBinder,SetDefinitionValueBinder
{
	
	CoreDataSession cs=null;
	@Override
	protected  void finalize() throws Throwable
	{
	  this.cs=null;
	  super.finalize();
	}

	public CoreDataSession getCs()
	{
		return cs;
	}

	public void setCs(CoreDataSession cs)
	{
		this.cs = cs;
	}

	public String getSetDefinitionExpression(SingleValuedAssociation assoc)
	{
		return assoc.getExpression();
	}
	
	public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
	{
		List<SetDefinitionEntry> pairs = new ArrayList<SetDefinitionEntry>();
		// Without a session no lookup is done, and an empty, non-null list is returned.
		if (cs != null)
		{
			List<CoreBACnetHWDevice> devices = SetupTreeHelper.findIvuLinks(cs);
			
			for (CoreBACnetHWDevice device:devices)
			{
				// Entries follow the order findIvuLinks returns, and the key is the reference
				// name, not the path that the IVu link binder uses.
				pairs.add(new SetDefinitionEntry(device.getReferenceName(), device.getDisplayName()));
			}
		}
		return pairs;
	
	}

	public void setupAssociation(SingleValuedAssociation assoc) {}
	public boolean hasChanged(SingleValuedAssociation assoc,boolean pollForUpdates)
	{
		return false;
	}
	public CoreNode getSetDefinitionNode(SingleValuedAssociation assoc,CoreNode location) throws CJPrimitiveRegistrationException
	{
		return null;
	}
	public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc,CoreNode location) throws CJPrimitiveRegistrationException
	{
		return null;
	}
	
	@Override
	public NodeAttribute getAttributeForKey()
	{
		return null;
	}

	@Override
	public NodeAttribute getAttributeForDisplay()
	{
		return null;
	}

	@Override
	public void setAttributeForKey(NodeAttribute attributeForKey)
	{

	}

	@Override
	public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
	{

	}

	@Override
	public String getAllowedRuleString()
	{
		return null;
	}

	@Override
	public void setAllowedRuleString(String allowedRuleString)
	{

	}

	@Override
	public LinkedHashMap getElements(SetDefinitionAssociation assoc)
	{
		// Unlike getKeyValuePairs, this gives no map at all, so callers of getElements on this
		// binder receive null.
		return null;
	}
	
	

}
