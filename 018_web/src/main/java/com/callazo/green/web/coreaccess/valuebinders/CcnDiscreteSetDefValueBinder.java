/*
 * Builds the allowed-value list for a discrete CCN table cell from the row's format definition
 * map, using the table wrapper given at construction to locate the cell for an association.
 * getElements produces the ordered map, getKeyValuePairs turns it into entries, and
 * getSetDefinitionExpression derives the companion expression name. The attribute and rule
 * accessors hold no state.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CcnDiscreteSetDefValueBinder implements SetDefinitionValueBinder,NoCoreNodeSetDefinitionValueBinder
{
	CcnUITable tableWrapper;
	
	public CcnDiscreteSetDefValueBinder(CcnUITable uiTable)
	{
		this.tableWrapper = uiTable;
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
		  CcnTableCell cell = CcnTableCell.getCell( (Association) assoc, this.tableWrapper, null );

		  LinkedHashMap linkMap = new LinkedHashMap();
		  CcnRow row = cell.getRow();
		  Map defMap = row.getFormat().getDefMap();
		  // With no definition map, the row's low limit becomes the single key and also its label.
		  // If reading it throws CcnException, the user is notified and the key falls back to "0".
		  if (defMap==null)
		  {
			  // Put the low limit value as the only entry
			  // We don't know the resolution, so just put it in as a string.
			  String key = "0";
			  try
			  {
				key = row.getLowLimit();
				
			  }
			  catch (CcnException e)
			  {
				  String errorMsg = "Error in getting value for expression " +((SingleValuedAssociation)assoc).getExpression();
				  tableWrapper.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
			  }
			  linkMap.put(key, key);
		  }
		  else
		  {
			 // Try to sort the hashmap if possible
			  List orderedKeyList = new ArrayList();
			  Set keySet = defMap.keySet();
			  try
			  {
				  // Every key is parsed before anything goes into linkMap, so a non-numeric key
				  // jumps to the catch with linkMap still empty. The whole definition map is then
				  // copied in its own iteration order, with no partial sorted entries.
				  for (Iterator keyIter = keySet.iterator(); keyIter.hasNext();)
				  {
					  String key = (String) keyIter.next();
					  Integer keyAsInt = new Integer(key);
					  orderedKeyList.add(keyAsInt);
				  }
				  // Sorting as integers gives numeric order, e.g. keys "10", "2", "1" become 1, 2,
				  // 10, where string order would give 1, 10, 2.
				  Collections.sort(orderedKeyList); // Sort the list of keys
				  for (Iterator keyIter = orderedKeyList.iterator(); keyIter.hasNext();)
				  {
					  Integer key = (Integer) keyIter.next();
					  linkMap.put(key.toString(), defMap.get(key.toString()));
				  }
			  }
			  catch (NumberFormatException e)
			  {
				  // Just put the machine definition map in to the link map
				linkMap.putAll( defMap ); 
			  }

		  }
		return linkMap;
	}
	
	
	

	@Override
	public String getSetDefinitionExpression(SingleValuedAssociation assoc)
	{
		
		String expr=assoc.getExpression();
		// Keeps everything from the first underscore on, e.g. "cell_7" becomes "_7" and the result
		// is "setdef_7".
		expr=expr.substring(expr.indexOf("_"));
		return  "setdef" + expr;
	}

	@Override
	public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
	{
		List setDefEntries=new ArrayList();
		Map elements=getElements(setDefAssoc);
		Set keySet=elements.keySet();
		for (Iterator iterator=keySet.iterator();iterator.hasNext();)
		{
			String key=(String)iterator.next();
			// Values are cast to String, so the elements map must hold string labels for every
			// key.
			setDefEntries.add(new SetDefinitionEntry(key, (String)elements.get(key)));
		}
		return setDefEntries;
	}

	
	

}
