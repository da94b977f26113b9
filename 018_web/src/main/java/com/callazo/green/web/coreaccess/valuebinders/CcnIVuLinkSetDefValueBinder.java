/*
 * Supplies a set definition listing the IVu link devices of a data session, keyed by each device's
 * path and labelled by its display name. The session is handed in through setSession, and
 * getKeyValuePairs reads it on each call, so the list reflects the devices found at that moment.
 * getElements builds on getKeyValuePairs, and the remaining interface methods are no-ops or return
 * null.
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

public class CcnIVuLinkSetDefValueBinder implements NoCoreNodeSetDefinitionValueBinder,SetDefinitionValueBinder
{
	private CoreDataSession session = null;

	public String getSetDefinitionExpression(SingleValuedAssociation assoc)
	{
		// Appends a suffix to name the companion expression, e.g. "link" gives "link_setdef".
		return assoc.getExpression() + "_setdef";
	}
	
	public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
	{
		List<SetDefinitionEntry> pairs = new ArrayList<SetDefinitionEntry>();
		// A null session yields an empty list rather than null, which getElements then turns into
		// an empty map.
		if (session != null)
		{
			List<CoreBACnetHWDevice> links = SetupTreeHelper.findIvuLinks(session);

			for (CoreBACnetHWDevice link:links)
			{
				pairs.add(new SetDefinitionEntry(link.getPath(), link.getDisplayName()));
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
		LinkedHashMap linkMap = new LinkedHashMap();
		List<SetDefinitionEntry> pairs = getKeyValuePairs(assoc); 
		for (SetDefinitionEntry entry : pairs)
		{
			// LinkedHashMap keeps the device order. If two entries share a path, the later display
			// name replaces the earlier one, but the key keeps its first position.
			linkMap.put(entry.getKey(), entry.getValue());
		}
		return linkMap;
	}

	public void setSession(CoreDataSession cs)
	{
		this.session = cs;		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		this.session=null;
		super.finalize();
	}
}
