/*
 * Builds the XML element tree for one ICE definition. export creates an "ice" root, stamps it with
 * the definition's display name and flag attributes, then appends child sections that separate
 * exporter classes produce. Each section is added only when the definition has that part, and
 * sections appear in the order of the blocks in exportICEChildren. Most sections are wrapped in a
 * plural container element, while CCN properties, help, links and logic units attach their
 * returned element directly under the root. The directory argument is passed on to the graphic,
 * logic and option exporters, and both database lookups go through the cross database held by
 * ExportSettings.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ICEExporter implements DataStoreConstants {

	/**
	 * Fixed to English and never changed here, so display_name always carries the English text,
	 * whatever locales the export settings request.
	 */
	private Locale locale = Locale.ENGLISH;

	public ICEExporter() {
	}

	/**
	 * Root attributes are written before any child section is built. An exception from any child
	 * exporter or mapper propagates out of this method, and no partial tree is returned.
	 */
	public Element export(ICEDef iceDef, String directory, ExportSettings exportSettings) throws Exception {

		Element iceRoot = Dom4JUtility.createDocument("ice");

		addICEToXML(iceDef, iceRoot);

		exportICEChildren(iceDef, iceRoot, directory, exportSettings);

		return iceRoot;
	}

	/**
	 * The boolean flags are written with String.valueOf, so each attribute holds the text "true"
	 * or "false".
	 */
	private void addICEToXML(ICEDef iceDef, Element iceRoot) {
		iceRoot.addAttribute("display_name", iceDef.getDisplayName(locale));
		iceRoot.addAttribute("reference_name", iceDef.getReferenceName());
		iceRoot.addAttribute("is_selected", String.valueOf(iceDef.isDefaultSelected()));
		iceRoot.addAttribute("is_hidden", String.valueOf(iceDef.isHidden()));
		iceRoot.addAttribute("has_option", String.valueOf(iceDef.getHasOption()));
		iceRoot.addAttribute("show_in_spec", String.valueOf(iceDef.isShowInSpec()));
		iceRoot.addAttribute("breaks_zn_rules", String.valueOf(iceDef.breaksZNRules()));
		iceRoot.addAttribute("show_in_engineering", String.valueOf(iceDef.isShowInEngineering()));
	}

	/**
	 * Sections are appended in a fixed order: CCN properties, sequences, configuration texts,
	 * help, program specs, bacviews, bacview alarms, point lists, links, graphics, logics, logic
	 * units, options. Moving a block changes the order of children in the exported XML.
	 */
	private void exportICEChildren(ICEDef iceDef, Element iceRoot, String directory, ExportSettings exportSettings) throws Exception {

		// CCN properties are not held on the ICE definition; they are looked up in the cross
		// database by the ICE object itself.
		CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), iceDef);
		if (ccnPropertiesDef != null) {
			CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
			Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
			if (propertiesRoot != null) {
				iceRoot.add(propertiesRoot);
			}
		}

		SequenceOfOperationDef sequenceDef = iceDef.getSequenceOfOperation();
		if (sequenceDef != null) {

			// The container is added before the child exporter runs, so a null result from the
			// exporter still leaves an empty "sequences" element. The same holds for the
			// configuration_texts, program_specs, point_lists and logics blocks.
			Element sequencesElement = iceRoot.addElement("sequences");
			SequenceExporter sequenceExporter = new SequenceExporter();
			Element sequenceRoot = sequenceExporter.export(sequenceDef, exportSettings);
			if (sequenceRoot != null) {
				sequencesElement.add(sequenceRoot);
			}
		}

		ConfigurationTextDef configurationTextDef = iceDef.getConfigurationTextDef();
		if (configurationTextDef != null) {

			Element configurationTextsElement = iceRoot.addElement("configuration_texts");
			ConfigurationTextExporter configurationTextExporter = new ConfigurationTextExporter();
			Element configurationTextRoot = configurationTextExporter.export(configurationTextDef, exportSettings);
			if (configurationTextRoot != null) {
				configurationTextsElement.add(configurationTextRoot);
			}
		}


		IceHelpDef iceHelpDef = iceDef.getIceHelpDef();
		if (iceHelpDef != null) {

			IceHelpExporter iceHelpExporter = new IceHelpExporter();
			Element iceHelpRoot = iceHelpExporter.export(iceHelpDef, exportSettings);
			if (iceHelpRoot != null) {
				iceRoot.add(iceHelpRoot);
			}
		}

		ProgramSpecDef programSpecDef = iceDef.getProgramSpecDef();
		if (programSpecDef != null) {

			Element programSpecsElement = iceRoot.addElement("program_specs");
			ProgramSpecExporter programSpecExporter = new ProgramSpecExporter();
			Element programSpecRoot = programSpecExporter.export(programSpecDef, exportSettings);
			if (programSpecRoot != null) {
				programSpecsElement.add(programSpecRoot);
			}
		}

		List<BacviewTextDef> bacviewTextDefs = iceDef.getBacviews();
		// The bacviews container is created only for a non-null, non-empty list, so an ICE without
		// bacviews gets no empty "bacviews" element.
		if (bacviewTextDefs != null && bacviewTextDefs.size() > 0) {
			Element bacviewsElement = iceRoot.addElement("bacviews");
			BacviewTextExporter bacviewTextExporter = new BacviewTextExporter();
			for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
				Element bacviewRoot = bacviewTextExporter.export(bacviewTextDef, exportSettings);
				if (bacviewRoot != null) {
					bacviewsElement.add(bacviewRoot);
				}
			}
		}

		List<BacviewAlarmDef> bacviewAlarmDefs = iceDef.getBacviewAlarms();
		if (bacviewAlarmDefs != null && !bacviewAlarmDefs.isEmpty()) {
			Element bacviewAlarmsElement = iceRoot.addElement("bacview_alarms");
			for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs) {

				BacviewAlarmExporter bacviewAlarmExporter = new BacviewAlarmExporter();
				Element bacviewRoot = bacviewAlarmExporter.export(bacviewAlarmDef, exportSettings);
				if (bacviewRoot != null) {
					bacviewAlarmsElement.add(bacviewRoot);
				}
			}
		}

		PointListDef pointListDef = iceDef.getPointList();
		if (pointListDef != null) {
			Element pointListsElement = iceRoot.addElement("point_lists");
			PointExporter pointExporter = new PointExporter();
			Element pointListRoot = pointExporter.export(pointListDef, exportSettings);
			if (pointListRoot != null) {
				pointListsElement.add(pointListRoot);
			}
		}

		// The whole list goes to LinkExporter, which builds its own "links" element, so no
		// container is added here.
		List<LinkDef> linkList = iceDef.getLinks();
		if (linkList != null && linkList.size() > 0) {
			LinkExporter linkExporter = new LinkExporter();
			Element linkRoot = linkExporter.export(linkList, exportSettings);
			if (linkRoot != null) {
				iceRoot.add(linkRoot);
			}
		}

		List<GraphicDef> graphicDefs = iceDef.getGraphicDefs();
		// Only null is checked here, so an empty graphics list still yields an empty "graphics"
		// element. This differs from the bacview and link blocks.
		if (graphicDefs != null) {
			Element graphicsElement = iceRoot.addElement("graphics");
			GraphicExporter graphicExporter = new GraphicExporter();
			for (GraphicDef graphicDef : graphicDefs) {
				Element graphicRoot = graphicExporter.export(graphicDef, directory, exportSettings);
				if (graphicRoot != null) {
					graphicsElement.add(graphicRoot);
				}
			}
		}

		LogicDef logicDef = iceDef.getLogic();
		if (logicDef != null) {

			Element logicsElement = iceRoot.addElement("logics");
			LogicExporter logicExporter = new LogicExporter();
			// LogicExporter appends the logic identifier to this directory before writing its
			// file.
			Element logicRoot = logicExporter.export(logicDef, directory, exportSettings);
			if (logicRoot != null) {
				logicsElement.add(logicRoot);
			}
		}

		List<LogicUnitDef> logicUnits = iceDef.getLogicUnits();
		if (logicUnits != null && logicUnits.size() > 0) {
			LogicUnitExporter logicUnitExporter = new LogicUnitExporter();
			Element logicUnitRoot = logicUnitExporter.export(logicUnits, exportSettings);
			if (logicUnitRoot != null) {
				iceRoot.add(logicUnitRoot);
			}
		}

		OptionExporter optionExporter = new OptionExporter();
		// Options come from a database query filtered by this ICE's ID and published state,
		// already sorted; they are not read from the ICE definition. The query result order
		// becomes the order of the option elements.
		List<OptionDef> optionList = OptionMapper.findByICEIDandPublishedSorted(exportSettings.getSalCrossDatabase(), iceDef.getID());
		if (optionList != null && optionList.size() > 0) {
			// The "options" element is built separately and attached only after every option is
			// exported, so it is always the last child of the root when present.
			Element optionListElement = Dom4JUtility.createDocument("options");
			for (OptionDef optionDef : optionList) {
				// Each option gets its own path, made from the ICE directory and the option's
				// reference name.
				String optionPath = ExportUtility.makeDirectory(directory, optionDef.getReferenceName());
				Element optionRoot = optionExporter.export(optionDef, optionPath, exportSettings);
				if (optionRoot != null) {
					optionListElement.add(optionRoot);
				}
			}
			iceRoot.add(optionListElement);
		}
	}
}
