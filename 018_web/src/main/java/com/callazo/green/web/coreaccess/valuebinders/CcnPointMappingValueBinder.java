/*
 * Links each row of a CCN table to a network point, where a row counts as mapped when some point's
 * URL equals the row's URL column. getValue finds the point that carries the row URL. setValue
 * unmaps the previous point and maps the new one by writing the URL, the comm-enabled flag and the
 * display name. buildPointList fills four choice lists from a NetworkPointManager, and
 * getSetDefinitionValueBinder picks one of them for each association. A successful or failed
 * mapping sets changedValue, and the following commit rebuilds the lists from the updated points.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJDataType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnFormat;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.NetworkPointManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CcnPointMappingValueBinder extends ValueBinder implements NoCoreNodeValueBinder, SetDefinitionSupplier, Committer
{
	private static final CJTrace trace = new CJTrace(CcnPointMappingValueBinder.class);

	private PropertyResource staticText;
	private static final String COM_ENABLED_NODE = "com_enabled";


	NetworkPointManager networkPointManager;
	/**
	 * An in-memory choice list kept twice: an insertion-ordered map for key lookups and an entry
	 * list for display order. listChanged becomes true on every mutation and false whenever either
	 * getter is read, so hasChanged reports only mutations that have not been fetched yet. The
	 * expression, rule and attribute accessors are no-ops or return null.
	 */
	private static class NetworkPointSetDefinition implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder, NoCoreNodeValueBinder
	{
		private LinkedHashMap elements = new LinkedHashMap();
		private List<SetDefinitionEntry> keyValues = new ArrayList<>();
		private boolean listChanged;

		/**
		 * Existing map entries are not cleared, so keys in the new list overwrite matching ones
		 * and other keys stay; the entry list is replaced by the passed list.
		 */
		public void setElements(List<SetDefinitionEntry> setDefEntries)
		{
			for (SetDefinitionEntry entries : setDefEntries)
			{
				elements.put(entries.getKey(), entries.getValue());
			}

			keyValues = setDefEntries;
			listChanged = true;
		}

		public void clearElements()
		{
			listChanged = true;
			keyValues.clear();
			elements.clear();
		}

		public void addElement(SetDefinitionEntry entry)
		{
			listChanged = true;
			keyValues.add(entry);
			elements.put(entry.getKey(), entry.getValue());
		}

		public boolean containsKey(String key)
		{
			return elements.containsKey(key);
		}

		public int size()
		{
			return elements.size();
		}

		public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
		{
			listChanged = false;
			return keyValues;
		}

		public LinkedHashMap getElements(SetDefinitionAssociation assoc)
		{
			listChanged = false;
			return elements;
		}

		public String getSetDefinitionExpression(SingleValuedAssociation assoc)
		{
			return toString();
		}

		public void setAllowedRuleString(String allowedRuleString)
		{
		}

		public String getAllowedRuleString()
		{
			return null;
		}

		public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
		{
		}

		public NodeAttribute getAttributeForDisplay()
		{
			return null;
		}

		public void setAttributeForKey(NodeAttribute attributeForKey)
		{
		}

		public NodeAttribute getAttributeForKey()
		{
			return null;
		}

		public void setupAssociation(Association assoc)
		{
		}

		public boolean hasChanged(Association assoc, boolean pollForUpdates)
		{
			return listChanged;
		}
	}
	/**
	 * Each list starts with a "" key meaning unmapped. The numeric list then holds URL-editable
	 * points with a numeric data type, the binary list holds the other URL-editable points, and
	 * the all-user-selectable list holds every URL-editable point.
	 */
	private NetworkPointSetDefinition userSelectableNumericSetDefValueBinder = new NetworkPointSetDefinition();
	private NetworkPointSetDefinition userSelectableBinarySetDefValueBinder = new NetworkPointSetDefinition();
	private NetworkPointSetDefinition allUserSelectableSetDefValueBinder = new NetworkPointSetDefinition();
	/**
	 * Every network point, editable or not, so a read-only row can still show whichever point is
	 * mapped to it.
	 */
	private NetworkPointSetDefinition allChoicesSetDefValueBinder = new NetworkPointSetDefinition();

	private CcnTable table;
	private CoreNode location;
	private CoreEquipmentNode ccnEquipment;
	private boolean hasEditPriv;
	/**
	 * Set by setValue and reset by buildPointList; commit rebuilds the lists only while this is
	 * true.
	 */
	private boolean changedValue = false;

	public CcnPointMappingValueBinder(UserSession us, CcnTable table)
	{
		location = ((WebBrowserSession)us).getCurrentTreeLocation();
		UrlBean urlBean = ((WebBrowserSession)us).getLocationObject().getUrl();
		// Only a URL with more than one dbid is scanned. The first dbid whose node has type 73
		// makes that node's parent the equipment, and dbids with no node are skipped.
		if (urlBean.hasDbids() && urlBean.getDbids().length > 1)
		{
			for (int i = 0; i < urlBean.getDbids().length; i++)
			{
				try
				{
					Long dbid = urlBean.getDbids()[i];
					CoreNode node = location.getSession().getNode(dbid);
					if (node.getNodeType() == 73)
					{
						ccnEquipment = (CoreEquipmentNode)node.getParent();
						break;
					}
				}
				catch (CoreNotFoundException e)
				{
				}
			}
		}

		hasEditPriv = location.hasEditPriv();
		this.table = table;

		// This check runs only after the dbid scan and the privilege lookup, so an invalid
		// location still uses both before the exception is thrown.
		if ((location.getNodeType() != 604) && (location.getNodeType() != 618))
		{
			throw new CJRuntimeException("Unexpected location for point mapping value binder, should be a Carrier table.  At " + location.getDisplayPath());
		}
		staticText = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");

		// If no equipment is found, an error is logged and a manager built without equipment is
		// used, so construction still completes and buildPointList still runs.
		try
		{
			CoreEquipmentNode equipmentNode = findEquipmentFromTable(location);
			networkPointManager = new NetworkPointManager(equipmentNode);
			networkPointManager.initializePointLists();
		}
		catch (CoreNotFoundException e)
		{
			trace.error("Error finding equipment node", e);
			networkPointManager = new NetworkPointManager();
		}

		buildPointList();
	}

	/**
	 * The equipment found from the URL dbids wins. Otherwise the method walks up from the table to
	 * the first ancestor of type 602 or 601 and follows the TARGET attribute of that ancestor's
	 * "control_program" child.
	 */
	public CoreEquipmentNode findEquipmentFromTable(CoreNode tableNode) throws CoreNotFoundException
	{
		if (ccnEquipment != null)
		{
			return ccnEquipment;
		}
		while (tableNode != null &&  tableNode.getNodeType() != 602 &&
			   			tableNode.getNodeType() != 601)
		{
			tableNode =	tableNode.getParent();
		}

		if (tableNode == null)
		{
			throw new CoreNotFoundException("Can't find Carrier HW dev ancestor");
		}
		return (CoreEquipmentNode) tableNode.getChild("control_program").getCoreNodeAttribute(CoreNode.TARGET);
	}

	private void buildPointList()
	{
		userSelectableNumericSetDefValueBinder.clearElements();
		userSelectableBinarySetDefValueBinder.clearElements();
		allUserSelectableSetDefValueBinder.clearElements();
		allChoicesSetDefValueBinder.clearElements();

		// The "" key is what getValue returns for an unmapped row, so every list needs it for the
		// current value to be found.
		userSelectableNumericSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
		userSelectableBinarySetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
		allUserSelectableSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));

		// The head entry gets the localized "not mapped" label only when at least one point is
		// editable; otherwise its label is blank.
		if (networkPointManager.getEditablePoints().size() > 0)
		{
			allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
		}
		else
		{
			allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry("", ""));
		}


		// Add any network points to the entity picker.

		List<CoreNode> points = networkPointManager.getNetworkPoints();
		for (CoreNode point : points)
		{
			allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));

			if (networkPointManager.isUrlEditable(point))
			{
				// Any editable point whose data type is not numeric goes to the binary list.
				if (CJDataType.isNumericDataType(networkPointManager.getDataType(point)))
				{
					userSelectableNumericSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
				}
				else
				{
					userSelectableBinarySetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
				}

				allUserSelectableSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
			}
		}

		changedValue = false;
	}

	/**
	 * A row can be bound only when its trimmed NAME is non-empty and its VALUE is non-null; a
	 * CcnException from either read leaves the result false.
	 */
	public boolean canRowBeBound(String rowId)
	{
		boolean result = false;
		CcnRow row = table.getRow(rowId);

		try
		{
			String rowName = row.get(CcnColumn.NAME).trim();
			if (rowName.length() > 0)
			{
				try
				{
					if (row.get(CcnColumn.VALUE) != null)
					{
						result = true;
					}
				}
				catch (CcnException e)
				{
					// Not done.
				}
			}
		}
		catch (CcnException e)
		{
			// not done.
		}

		return result;
	}

	public void setupAssociation(Association assoc)
	{
		// Read-only is the default. It stays so unless all three checks pass, and also when
		// getValue throws. Example: a row mapped to a point that is not URL-editable has a path
		// missing from allUserSelectable, so it stays read-only.
		assoc.setReadOnly();
		try
		{
			String value = getValue(assoc);
			boolean valueIsUserDefinable = allUserSelectableSetDefValueBinder.containsKey(value);
			if (hasEditPriv &&
				valueIsUserDefinable &&
				networkPointManager.getEditablePoints().size() > 0)
			{
				assoc.setWritable();
			}
		}
		catch (CoreExpressionException e)
		{
			//Not done
		}
	}

	public boolean hasChanged(Association assoc, boolean pollForUpdates)
	{
		// The flags are cleared only by the list getters, not here, so a rebuilt list keeps
		// reporting a change until it is fetched.
		return userSelectableNumericSetDefValueBinder.hasChanged(null, pollForUpdates)
				|| userSelectableBinarySetDefValueBinder.hasChanged(null, pollForUpdates)
				|| allUserSelectableSetDefValueBinder.hasChanged(null, pollForUpdates)
				|| allChoicesSetDefValueBinder.hasChanged(null, pollForUpdates);
	}

	public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException
	{
		// If it can be writable use the selectable limited list, otherwise use the good to view entire list - which includes mapped points.
		if (assoc.isWritable())
		{
			String rowId = assoc.getExpression();
			CcnFormat format = table.getRow(rowId).getFormat();
			// The blanks path and any path that resolves count as a real set definition. A null
			// path, or one whose evaluation throws, makes the choice depend on the data type
			// below.
			boolean hasLegitSetDef = true;
			try
			{
				String path = format.getSetDefPath();
				if (! "/defs/ccn/cjc/datatypes/blanks".equalsIgnoreCase(path))
				{
					if (path != null)
					{
						location.evalToNode(path);
					}
					else
					{
						hasLegitSetDef = false;
					}
				}
			}
			catch (CJException e)
			{
				hasLegitSetDef = false;
			}

			if ( ! hasLegitSetDef)
			{
				// Data type 14 gets the binary list. Data type 3 with no units, or with units
				// equal to the NONE display key, gets every editable point. Any other type gets
				// the numeric list. Example: no set-def path, type 3, units NONE, so the result is
				// allUserSelectable.
				if (format.getDataType() == 14)
				{
					return userSelectableBinarySetDefValueBinder;
				}
				else
				{
					if (format.getDataType() == 3)
					{
						String units = null;
						try
						{
							units = table.getRow(rowId).get(CcnColumn.UNITS);
						}
						catch (CcnException e)
						{
							//Not done
						}
						if (units == null || CcnUnits.NONE.getDisplayNameKey(true).equals(units))
						{
							return allUserSelectableSetDefValueBinder;
						}
					}
					return userSelectableNumericSetDefValueBinder;
				}
			}
			// A row with a real set definition also gets the binary list.
			return userSelectableBinarySetDefValueBinder;
		}

		return allChoicesSetDefValueBinder;
	}

	public void commit(Association assoc)
	{
		// Rebuilding refreshes the lists from the points as setValue changed them, and it resets
		// changedValue.
		if (changedValue)
		{
			buildPointList();
		}
	}

	public void setValue(Association assoc, String value) throws CJException
	{
		SingleValuedAssociation sva = (SingleValuedAssociation)assoc;
		String lastValue = sva.getLastValue();
		// The old point is unmapped only when there was a previous mapping that differs from the
		// new value. Its URL is cleared, comm is disabled and its default display name is
		// restored. Expression errors are ignored, so mapping goes on.
		if (lastValue != null && lastValue.length() > 0 && !lastValue.equals(value))
		{
			try
			{
				CoreNode oldNode = location.evalToNode(lastValue);
				networkPointManager.setUrl(oldNode, "");
				networkPointManager.setCommEnabled(oldNode, false);
				oldNode.setDisplayName(oldNode.findMyDefNode().getDisplayName());
			}
			catch (CoreExpressionException e)
			{
				//Not done
			}
		}
		String rowId = sva.getExpression();
		CcnRow row = table.getRow(rowId);
		// The row URL is read before the target is resolved. An empty value therefore only unmaps,
		// and changedValue is still set.
		String rowUrl = row.get(CcnColumn.URL);
		if (value != null && value.length() > 0)
		{
			try
			{
				CoreNode targetPoint = location.evalToNode(value);
				networkPointManager.setUrl(targetPoint, rowUrl);
				networkPointManager.setCommEnabled(targetPoint, true);

				String description = row.get(CcnColumn.DESCRIPTION);
				// Only a description that starts with a space is trimmed; any other description,
				// including one with trailing spaces, is used unchanged.
				if (description.indexOf(" ") == 0)
				{  //Only perform this operation if there are leading white space characters
					description = description.trim();
				}
				targetPoint.setDisplayName(description);
			}
			catch (CJException e)
			{
				// changedValue is set on this path too, so commit rebuilds, since the old point
				// may already be unmapped.
				changedValue = true;
				trace.error("Error setting up mapped point", e);
				throw e;
			}
		}
		changedValue = true;
	}

	public String getValue(Association assoc) throws CoreExpressionException
	{
		SingleValuedAssociation sva = (SingleValuedAssociation)assoc;
		String rowId = sva.getExpression();
		CcnRow row = table.getRow(rowId);
		String rowUrl = null;

		try
		{
			rowUrl = row.get(CcnColumn.URL);
		}
		catch (CcnException e)
		{
			// A missing URL column is reported as an expression error, which leaves
			// setupAssociation keeping the association read-only.
			throw new CoreExpressionException("Can't find URL column for row", e);
		}

		// An empty URL and a URL that no point carries both give "", the unmapped key found in
		// every choice list.
		if (rowUrl == null || rowUrl.length() == 0)
		{
			return "";
		}

		CoreNode point = networkPointManager.getPointWithUrl(rowUrl);
		if (point == null)
		{
			return "";
		}

		return point.getPath();
	}
}
