/*
 * Binds an association to one cell of a CCN table wrapper. Every method resolves that cell through
 * CcnTableCell.getCell with the association, the wrapper and a "database" property resource built
 * for the user's locale, and then reads or writes it. It also supplies the cell's set-definition
 * node, size and numeric limits. Writes add an audit detail line to the wrapper, and polling
 * compares a fresh read against the association's last value.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.Iterator;
import java.util.List;

public class CcnTableValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction, SetDefinitionNodeSupplier
{
	private static final CJTrace trace = new CJTrace(CcnTableValueBinder.class);
	PropertyResource propertyResource = null;
	CcnUITable tableWrapper;

	public CcnTableValueBinder(CcnUITable tableWrapper)
	{
		this.tableWrapper = tableWrapper;
		propertyResource = new PropertyResource(
				this.tableWrapper.getNode().getSession().getUserSession().getOperator().getUserLocale(), "database");
	}

	public PropertyResource getPropertyResource()
	{
		return propertyResource;
	}

	public CcnUITable getTableWrapper()
	{
		return tableWrapper;
	}

	public void setValue(Association assoc, String value) throws CJException
	{
		// The old value is read before the write so the audit text shows both values, for example
		// "For row FAN in table T, changed VALUE column from 1 to 2". If get or set throws, no
		// audit entry is added.
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);
		String lastVal = cell.get();
		cell.set(value);
		StringBuffer buf = new StringBuffer();
		buf.append("For row ");
		buf.append(getPointName(cell));
		buf.append(" in table ");
		buf.append(getTableNamePath(tableWrapper.getNode()));
		buf.append(", changed ");
		buf.append(cell.getColumnName());
		buf.append(" column from ");
		buf.append(lastVal);
		buf.append(" to ");
		buf.append(value);
		tableWrapper.addAuditDetailItem(buf.toString());
	}

	private String getPointName(CcnTableCell cell)
	{
		try
		{
			return cell.getRow().get(CcnColumn.NAME);
		}
		catch (CcnException e)
		{
			return "";
		}
	}

	/**
	 * Shortens the table's display path to the part after its driver's path. The returned text
	 * begins three characters after the end of the driver path. If the driver is not found, or its
	 * path does not occur in the node path, the full display path is returned.
	 */
	private String getTableNamePath(CoreNode node)
	{
		String driverDisplayPath = null;

		try
		{
			driverDisplayPath = node.findMyDriver().getDisplayPath();
		}
		catch (CoreNotFoundException e)
		{
			driverDisplayPath = "";
		}

		String nodeDisplayPath = node.getDisplayPath();
		int start = nodeDisplayPath.indexOf(driverDisplayPath);

		if (start > -1 && driverDisplayPath.length() > 0)
		{
			return nodeDisplayPath.substring(start + driverDisplayPath.length() + 3);
		}

		return nodeDisplayPath;
	}

	public String getValue(Association assoc) throws CoreExpressionException
	{
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);
		String retVal = null;
		// Once the wrapper has reported a make-fresh error, no read is tried and null is returned.
		// A failed read also returns null, after logging and notifying the user with code 3000.
		if (!tableWrapper.isMakeFreshErrorReported())
		{
			try
			{
				retVal = cell.get();
			}
			catch (CcnException e)
			{
				String errorMsg = "Error in getting value for expression " + ((SingleValuedAssociation)assoc).getExpression();
				trace.error(errorMsg, e);
				tableWrapper.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
			}
		}
		return retVal;
	}

	public boolean hasChanged(Association assoc, boolean pollForUpdates)
	{
		// Only polling checks the cell. A null read counts as a change, so a failing read reports
		// a change on every poll, while an expression error reports no change.
		if (pollForUpdates)
		{
			try
			{
				String value = getValue(assoc);
				return (value == null) ? true : !value.equals(((SingleValuedAssociation)assoc).getLastValue());
			}
			catch (CoreExpressionException e)
			{
				return false;
			}
		}

		return false;
	}

	public void setupAssociation(Association assoc)
	{
		// The association is marked writable after the cell's own setup has run.
		CcnTableCell.getCell(assoc, tableWrapper, propertyResource).setupAssociation((SingleValuedAssociation)assoc);
		assoc.setWritable();
	}

	public CoreNode getSetDefinitionNode(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException
	{
		CcnTableCell cell = CcnTableCell.getCell(assoc, tableWrapper, propertyResource);
		try
		{
			// A row format without a set-def path gives null. Expression and data-value errors
			// both become registration error 3022, carrying the association expression.
			String setDefPath = cell.getRow().getFormat().getSetDefPath();
			if (setDefPath == null)
			{
				return null;
			}

			return location.evalToNode(setDefPath);
		}
		catch (CoreExpressionException e)
		{
			throw new CJPrimitiveRegistrationException(3022, new String[]{assoc.getExpression()});
		}
		catch (CJDataValueException e)
		{
			throw new CJPrimitiveRegistrationException(3022, new String[]{assoc.getExpression()});
		}
	}

	public String getSize(SingleValuedAssociation assoc)
	{
		return CcnTableCell.getCell(assoc, tableWrapper, propertyResource).getSize();
	}

	public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc)
	{
		CcnRow row = CcnTableCell.getCell(assoc, tableWrapper, propertyResource).getRow();
		String highLimit = null;
		String lowLimit = null;
		String precision = null;

		// Each limit is read separately; a failed read is logged and passed as null, and the other
		// limit is still read.
		try
		{
			highLimit = row.getHighLimit();
		}
		catch (CcnException e)
		{
			trace.error("Error retrieving high limit for expression " + assoc.getExpression(), e);
			highLimit = null;
		}

		try
		{
			lowLimit = row.getLowLimit();
		}
		catch (CcnException e)
		{
			trace.error("Error retrieving low limit for expression " + assoc.getExpression(), e);
			lowLimit = null;
		}

		precision = Integer.toString(row.getFormat().getPrecision());

		return new ControlDataAccessHelper.NumberRestrictions(highLimit, lowLimit, null, null, null, precision);
	}

	/**
	 * @return true only if an equipment attached to the device of this table requires a change reason.
	 */
	public boolean requiresChangeReason()
	{
		boolean reasonRequired = false;

		try
		{
			CoreNode device = tableWrapper.getNode().findMyDevice();

			// Children of type 71 are followed through their TARGET attribute, and the first one
			// that requires a reason ends the loop; if no device is found, the result is false.
			List equipments = device.getChildrenByType((short) 71);
			for (Iterator iterator = equipments.iterator(); iterator.hasNext();)
			{
				CoreNode equipment = ((CoreNode)iterator.next()).getCoreNodeAttribute(CoreNode.TARGET);
				if (equipment.getRequiresChangeReason())
				{
					reasonRequired = true;
					break;
				}
			}
		}
		catch (CoreNotFoundException e)
		{
			trace.error("Cannot determine if change reason is required.  Error finding driver");
		}

		return reasonRequired;
	}
}
