/*
 * Builds a standalone HTML page with one table per published equipment definition, found through
 * EquipmentMapper in the given cross database. Each table header shows the localized display name,
 * the reference name and the version text. Below it come rows for the logic, graphic, BACView,
 * schematic, Equipment Touch, driver, parse and attachment entries, in that fixed order. Text
 * taken from the definitions goes through CJIO.xml before it is appended; row titles and the
 * version text are appended as they are.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;
import java.util.Locale;

public class SalVerificationReportBuilder
{
	/**
	 * Wraps the head, the embedded style and a centered body around the equipment tables, in the
	 * order findAllPublished returns them. The locale only chooses the display names. With no
	 * published equipment, the page holds an empty centered div.
	 */
	public static String buildReportAsHtmlString(SALCrossDatabase salCrossDatabase, Locale locale)
	{
		StringBuilder reportBuilder = new StringBuilder("<html>");
		reportBuilder.append("<head>");
		reportBuilder.append("<title>Sal File Verification Report</title>");
		addStyleInfo(reportBuilder);
		reportBuilder.append("</head>");

		reportBuilder.append("<body><div align=\"center\" style=\"width: 100%;\">");

		List<EquipmentDef> equipmentDefs = EquipmentMapper.findAllPublished(salCrossDatabase);

		for (EquipmentDef equipmentDef : equipmentDefs)
			addHtmlForEquipment(equipmentDef, reportBuilder, locale);

		reportBuilder.append("</div></body>");
		reportBuilder.append("</html>");

		return reportBuilder.toString();
	}

	/**
	 * Rules are embedded so the page needs no external stylesheet; each table spans 80% of the
	 * centered container.
	 */
	private static void addStyleInfo(StringBuilder reportBuilder)
	{
		reportBuilder.append("<style type=\"text/css\">");
		reportBuilder.append("body { font-family: sans-serif; font-size: 10pt;}");
		reportBuilder.append("table { border: 1px solid #EEEEEE; background-color:#CCCCCC; width: 80%; }");
		reportBuilder.append("thead { background-color:#888888; color:white; }");
		reportBuilder.append("th { padding: 5px; border: 1px inset #EEEEEE; text-align: left; }");
		reportBuilder.append("td { padding: 5px; border: 1px inset #EEEEEE; }");
		reportBuilder.append("</style>");
	}

	private static void addHtmlForEquipment(EquipmentDef equipmentDef, StringBuilder reportBuilder, Locale locale)
	{
		// The version cell shows whatever EquipmentVersionHandler.getFullVersion builds from the
		// major and minor numbers.
		EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
		reportBuilder.append("<br/><table><thead><tr><th colspan=\"2\">");
		reportBuilder.append(CJIO.xml(equipmentDef.getDisplayName(locale)));
		reportBuilder.append("</tr><tr><th>Reference Name: <span style=\"font-weight:normal\">");
		reportBuilder.append(CJIO.xml(equipmentDef.getReferenceName()));
		reportBuilder.append("</span></th><th>Version: <span style=\"font-weight:normal\">");
		reportBuilder.append(versionHandler.getFullVersion());
		reportBuilder.append("</span></th></tr></thead><tbody>");

		List<LogicDef> logicList = equipmentDef.getLogics();
		// The isEmpty checks only skip empty loops, and every list must be non-null. A section
		// with no entries adds no rows.
		if (! logicList.isEmpty())
		{
			for (LogicDef logicDef : logicList)
				addLineItemToTable(reportBuilder, "Logic File:", logicDef.getSymbolName());
		}

		List<GraphicDef> graphicList = equipmentDef.getGraphics();
		if (! graphicList.isEmpty())
		{
			for (GraphicDef graphicDef : graphicList)
				addLineItemToTable(reportBuilder, "Graphic File:", graphicDef.getSymbolName());
		}

		List<BacviewFileDef> bacviewList = equipmentDef.getBacviewFiles();
		if (! bacviewList.isEmpty())
		{
			for (BacviewFileDef bacviewFileDef : bacviewList)
				addLineItemToTable(reportBuilder, "BACView File:", bacviewFileDef.getFileName());
		}

		List<SchematicDef> schematicList = equipmentDef.getSchematics();
		if (! schematicList.isEmpty())
		{
			for (SchematicDef schematicDef : schematicList)
				addLineItemToTable(reportBuilder, "Schematic File:", schematicDef.getFileName());
		}

		List<EquipmentTouchDef> equipmentTouchDefList = equipmentDef.getEquipmentTouches();
		if (! equipmentTouchDefList.isEmpty())
		{
			for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefList)
				addLineItemToTable(reportBuilder, "Equipment Touch File:", equipmentTouchDef.getFileName());
		}

		List<DriverUsageDef> driverUsageList = equipmentDef.getDriverUsages();
		if (! driverUsageList.isEmpty())
		{
			for (DriverUsageDef driverUsageDef : driverUsageList)
				addLineItemToTable(reportBuilder, "Driver File:", driverUsageDef.getDriverDef().getName());
		}

		List<ParseFileDef> parseFileList = equipmentDef.getParseFiles();
		if (! parseFileList.isEmpty())
		{
			for (ParseFileDef parseFileDef : parseFileList)
				addLineItemToTable(reportBuilder, "Parse File:", parseFileDef.getName());
		}

		List<AttachmentDef> attachmentList = equipmentDef.getAttachments();
		if (! attachmentList.isEmpty())
		{
			for (AttachmentDef attachmentDef : attachmentList)
			{
				String content = attachmentDef.getName();

				// For example, name A with description B gives "A (B)". A null or empty
				// description leaves only the name, and the combined text goes to CJIO.xml as one
				// string.
				if (attachmentDef.getDescription() != null && !attachmentDef.getDescription().isEmpty())
					content += " (" + attachmentDef.getDescription() + ")";

				addLineItemToTable(reportBuilder, "Attachment File:", content);
			}
		}

		reportBuilder.append("</tbody></table><br/>");
	}

	/**
	 * Emits a two-cell row: the title in bold and right-aligned as given, then the content passed
	 * through CJIO.xml.
	 */
	private static void addLineItemToTable(StringBuilder reportBuilder, String title, String content)
	{
		reportBuilder.append("<tr><td style=\"font-weight: bold; text-align: right;\">");
		reportBuilder.append(title);
		reportBuilder.append("</td><td>");
		reportBuilder.append(CJIO.xml(content));
		reportBuilder.append("</td></tr>");
	}


}
