/*
 * Builds one XML element tree describing an equipment definition and writes the equipment's
 * related files into a directory tree keyed by reference name and full version. export sets the
 * internationalization flag on the shared ExportSettings, writes the root attributes, and then
 * hands each kind of child data to its own exporter; each child element that exporter returns is
 * attached under the root in call order. exportToFile saves that tree as one XML file per
 * equipment, and exportAllToFile repeats this for every published equipment in every published
 * category. The ExportSettings object is passed through every step and supplies the database used
 * for the category, ICE category and CCN lookups.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.types.PermissionsFileType;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * This class is responsible for the chain of events associated with exporting
 * an {@link EquipmentDef} to disk.
 */
public class  EquipmentExporter implements DataStoreConstants {
	/**
	 * Fixed to English, so the display_name attribute and the ICE category folder names always use
	 * English text, whatever the platform default locale is.
	 */
	private Locale locale = Locale.ENGLISH;


	/**
	 * Returns the populated root element without writing it, and the order of the calls below is
	 * the order of the child elements in the saved XML. Several steps create directories, so a
	 * failure partway leaves some files on disk and the exception propagates to the caller.
	 */
	public Element export(EquipmentDef equipmentDef, String directory, ExportSettings exportSettings) throws Exception {

		// This is set before any child exporter receives exportSettings. Because the flag lives on
		// the shared settings object, each equipment exported overwrites the value left by the
		// previous one.
		exportSettings.setCurrentEquipmentMarkedForI18N(equipmentDef.isInternationalize());

		// Create the initial document that will be exported to the XML file
		Element equipmentRoot = Dom4JUtility.createDocument("equipment");

		// Write the equipment attributes
		writeEquipmentToXML(equipmentDef, equipmentRoot);

		// Make the paths to the equipment and driver files
		EquipmentVersionHandler versionHandler;
		versionHandler = new EquipmentVersionHandler(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
		// For a directory "/out" and reference name "AHU", the folder is /out/equipment/AHU/
		// followed by the handler's full version string. Version-specific files from most child
		// exporters are written beneath this path.
		String equipmentDirectoryPath = ExportUtility.makeDirectory(directory, "equipment" + File.separator + equipmentDef.getReferenceName() + File.separator + versionHandler.getFullVersion());
		// One driver folder directly under the export directory, shared by every equipment. Driver
		// usages are written there rather than under the versioned equipment folder.
		String driverDirectoryPath = ExportUtility.makeDirectory(directory, "driver");

		// Add file permissions
		exportFilePermissions(equipmentDef, equipmentRoot, exportSettings);

		// Add selection mappings
		exportSelectionMappings(equipmentDef, equipmentRoot, exportSettings);

		// Add global ICE references
		exportGlobalICEReferences(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add attachments
		exportAttachments(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add parse file specifications
		exportParseFiles(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		//Add CCN properties
		exportCcnProperties(equipmentDef, equipmentRoot, exportSettings);

		// Add schematic
		exportSchematic(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add bacview file
		exportBacviewFile(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add equipment touches
		exportEquipmentTouch(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add driver used by this equipment
		exportDriverUsages(equipmentDef, equipmentRoot, driverDirectoryPath, exportSettings);

		// Add background graphic
		exportBackgroundGraphic(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add equipment logic
		exportEquipmentLogic(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add ICE categories
		exportICECategories(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		// Add BACview screens
		exportBacviewScreens(equipmentDef, equipmentRoot, exportSettings);

		// Add BACview text
		exportBacviewText(equipmentDef, equipmentRoot, exportSettings);

		// Add LON mapping
		exportLonMappings(equipmentDef, equipmentRoot, equipmentDirectoryPath, exportSettings);

		return equipmentRoot;

	}


	public void exportToFile(EquipmentDef equipmentDef, String directory, ExportSettings exportSettings) throws Exception {
		EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
		// The name uses only the reference name and the handler's minor version. For "AHU" the
		// file is "AHU_" plus that minor version, with ".xml" added on the next line.
		String fileName = equipmentDef.getReferenceName() + "_" + versionHandler.getMinorVersion();
		// The XML file sits directly in the given directory, beside the "equipment" and "driver"
		// folders that export creates, not inside the versioned equipment folder.
		String path = directory + File.separator + fileName + ".xml";

		System.out.println("Exporting " + fileName + "...");

		// Related files are written to disk during this call, before the XML itself is saved on
		// the next line.
		Element equipmentElement = export(equipmentDef, directory, exportSettings);

		Dom4JUtility.saveElementAsDOMFriendlyToFile(equipmentElement, path, true);
	}


	public void exportAllToFile(String directory, ExportSettings exportSettings) throws Exception {

		// Categories are processed in the mapper's sorted order, so files are written category by
		// category. Only published categories are visited.
		List<EquipmentCategoryDef> equipmentCategoryDefs = EquipmentCategoryMapper.findAllPublishedSorted(exportSettings.getSalCrossDatabase());
		for (EquipmentCategoryDef equipmentCategoryDef : equipmentCategoryDefs) {
			// Only published equipment of the current category is exported. An exception from any
			// equipment stops the whole run, because nothing here catches it.
			List<EquipmentDef> equipmentDefs = EquipmentMapper.findByEquipmentCategoryAndPublished(exportSettings.getSalCrossDatabase(),
					equipmentCategoryDef.getID());
			for (EquipmentDef equipmentDef : equipmentDefs) {
				exportToFile(equipmentDef, directory, exportSettings);
			}
		}
	}


	/**
	 * Booleans are written as "true" or "false" through String.valueOf, and the long sort order is
	 * written as its decimal text. For example, a sort order of 12 becomes "12".
	 */
	private void writeEquipmentToXML(EquipmentDef equipmentDef, Element equipmentRoot) {
		equipmentRoot.addAttribute("display_name", equipmentDef.getDisplayName(locale));
		equipmentRoot.addAttribute("reference_name", equipmentDef.getReferenceName());
		equipmentRoot.addAttribute("equipment_category", equipmentDef.getEquipmentCategoryReferenceName());
		equipmentRoot.addAttribute("show_in_spec", String.valueOf(equipmentDef.isShowInSpec()));
		equipmentRoot.addAttribute("mark_for_zn", String.valueOf(equipmentDef.isMarkedForZN()));
		equipmentRoot.addAttribute("show_in_engineering", String.valueOf(equipmentDef.isShowInEngineering()));
		equipmentRoot.addAttribute("sort_order", Long.toString(equipmentDef.getSortOrder()));
		equipmentRoot.addAttribute("icon", equipmentDef.getIcon());
		equipmentRoot.addAttribute("use_unitary_naming", String.valueOf(equipmentDef.isUseUnitaryNaming()));
		equipmentRoot.addAttribute("major_version", equipmentDef.getMajorVersion());
		equipmentRoot.addAttribute("version", equipmentDef.getMinorVersion());
		equipmentRoot.addAttribute("restriction", equipmentDef.getRestriction());
		equipmentRoot.addAttribute("is_internationalized", String.valueOf(equipmentDef.isInternationalize()));
	}


	/**
	 * The selection mapping element is attached only when the exporter returns one. Nothing is
	 * written to disk in this step.
	 */
	private void exportSelectionMappings(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
		SelectionMappingsExporter selectionMappingsExporter = new SelectionMappingsExporter();
		Element selectionMappingsRoot = selectionMappingsExporter.export(equipmentDef.getSelectionMapping(), exportSettings);
		if (selectionMappingsRoot != null) {
			equipmentRoot.add(selectionMappingsRoot);
		}
	}


	/**
	 * The file_permissions element is always added, even when all three exports return null, so it
	 * can end up empty. Children are appended in a fixed order: logic, then graphic, then bacview.
	 */
	private void exportFilePermissions(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
		PermissionsExporter permissionsExporter = new PermissionsExporter();
		Element filePermissionsRoot = equipmentRoot.addElement("file_permissions");
		Element logicPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.logic), exportSettings);
		Element graphicPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.graphic), exportSettings);
		Element bacviewPermissions = permissionsExporter.export(equipmentDef.getPermissions(PermissionsFileType.bacview), exportSettings);
		if (logicPermissions != null) {
			filePermissionsRoot.add(logicPermissions);
		}
		if (graphicPermissions != null) {
			filePermissionsRoot.add(graphicPermissions);
		}
		if (bacviewPermissions != null) {
			filePermissionsRoot.add(bacviewPermissions);
		}
	}


	/**
	 * The attachment path is built by plain string concatenation and is not created here; it is
	 * handed to AttachmentExporter as is. No attachments element is added when the list is null or
	 * empty.
	 */
	private void exportAttachments(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		String attachmentDirectoryPath = directory + File.separator + "attachment";
		List<AttachmentDef> attachments = equipmentDef.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			Element attachmentsElement = equipmentRoot.addElement("attachments");
			AttachmentExporter attachmentExporter = new AttachmentExporter();
			for (AttachmentDef attachmentDef : attachments) {
				Element attachmentRoot = attachmentExporter.export(attachmentDef, attachmentDirectoryPath, exportSettings);
				if (attachmentRoot != null) {
					attachmentsElement.add(attachmentRoot);
				}
			}
		}
	}


	/**
	 * Follows the same pattern as attachments, using a "parse_file" subpath, and the parse_files
	 * element appears only for a non-empty list. Unlike attachments, exceptions from the parse
	 * file exporter are declared and propagate.
	 */
	private void exportParseFiles(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
		String parseFileDirectoryPath = directory + File.separator + "parse_file";
		List<ParseFileDef> parseFileDefs = equipmentDef.getParseFiles();
		if (parseFileDefs != null && parseFileDefs.size() > 0) {
			Element parseFilesElement = equipmentRoot.addElement("parse_files");
			ParseFileExporter parseFileExporter = new ParseFileExporter();
			for (ParseFileDef parseFileDef : parseFileDefs) {
				Element parseFileRoot = parseFileExporter.export(parseFileDef, parseFileDirectoryPath, exportSettings);
				if (parseFileRoot != null) {
					parseFilesElement.add(parseFileRoot);
				}
			}
		}
	}


	/**
	 * Calls isEmpty without a null check, so this expects getSchematics to return a list. Each
	 * schematic receives the versioned equipment folder itself rather than a named subfolder.
	 */
	private void exportSchematic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		List<SchematicDef> schematicDefs = equipmentDef.getSchematics();
		if (!schematicDefs.isEmpty()) {
			Element schematicsRoot = equipmentRoot.addElement("schematics");
			SchematicExporter schematicExporter = new SchematicExporter();
			for (SchematicDef schematicDef : schematicDefs) {
				Element schematicRoot = schematicExporter.export(schematicDef, directory, exportSettings);
				if (schematicRoot != null) {
					schematicsRoot.add(schematicRoot);
				}
			}
		}
	}


	/**
	 * Uses the same non-null list expectation and versioned folder as schematics, and the
	 * lon_mappings wrapper appears only when there is at least one mapping.
	 */
	private void exportLonMappings(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		List<LonMappingDef> lonMappingDefs = equipmentDef.getLonMappings();
		if (!lonMappingDefs.isEmpty()) {
			Element lonMappingsRoot = equipmentRoot.addElement("lon_mappings");
			LonMappingExporter lonMappingExporter = new LonMappingExporter();
			for (LonMappingDef lonMappingDef : lonMappingDefs) {
				Element lonMappingRoot = lonMappingExporter.export(lonMappingDef, directory, exportSettings);
				if (lonMappingRoot != null) {
					lonMappingsRoot.add(lonMappingRoot);
				}
			}
		}
	}


	/**
	 * Uses the same pattern: bacview_files is added only for a non-empty list, and each file
	 * exporter receives the versioned equipment folder.
	 */
	private void exportBacviewFile(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		List<BacviewFileDef> bacviewFileDefs = equipmentDef.getBacviewFiles();
		if (!bacviewFileDefs.isEmpty()) {
			Element bacviewFilesRoot = equipmentRoot.addElement("bacview_files");
			BacviewFileExporter bacviewFileExporter = new BacviewFileExporter();
			for (BacviewFileDef bacviewFileDef : bacviewFileDefs) {
				Element bacviewFileRoot = bacviewFileExporter.export(bacviewFileDef, directory, exportSettings);
				if (bacviewFileRoot != null) {
					bacviewFilesRoot.add(bacviewFileRoot);
				}
			}
		}
	}


	/**
	 * EquipmentTouchExporter appends each touch's identifier to this directory and writes the
	 * touch data there. A write failure surfaces as a RuntimeException and aborts the whole
	 * export.
	 */
	private void exportEquipmentTouch(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		List<EquipmentTouchDef> equipmentTouchDefs = equipmentDef.getEquipmentTouches();
		if (!equipmentTouchDefs.isEmpty()) {
			Element equipmentTouchesRoot = equipmentRoot.addElement("equipment_touches");
			EquipmentTouchExporter equipmentTouchExporter = new EquipmentTouchExporter();
			for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs) {
				Element equipmentTouchRoot = equipmentTouchExporter.export(equipmentTouchDef, directory, exportSettings);
				if (equipmentTouchRoot != null) {
					equipmentTouchesRoot.add(equipmentTouchRoot);
				}
			}
		}
	}


	/**
	 * Receives the shared driver folder rather than the versioned equipment folder. exportUsage is
	 * called instead of a plain export, and drivers is added only for a non-empty list.
	 */
	private void exportDriverUsages(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) {
		List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();
		if (driverUsageDefs != null && driverUsageDefs.size() > 0) {
			Element driversElement = equipmentRoot.addElement("drivers");
			DriverExporter driverExporter = new DriverExporter();
			for (DriverUsageDef driverUsageDef : driverUsageDefs) {
				Element driverRoot = driverExporter.exportUsage(driverUsageDef, directory, exportSettings);
				if (driverRoot != null) {
					driversElement.add(driverRoot);
				}
			}
		}
	}


	/**
	 * Categories are looked up in the database by equipment ID and published state rather than
	 * read from equipmentDef. Each category element is added directly to the root with no wrapper
	 * element.
	 */
	private void exportICECategories(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
		List<ICECategoryDef> iceCategoryDefs = ICECategoryMapper.findByEquipmentIDAndPublished(exportSettings.getSalCrossDatabase(), equipmentDef.getID());
		if (iceCategoryDefs != null && iceCategoryDefs.size() > 0) {
			ICECategoryExporter iceCategoryExporter = new ICECategoryExporter();
			for (ICECategoryDef iceCategoryDef : iceCategoryDefs) {
				// The folder name comes from the English display name passed through
				// makeSafeFilename. Two categories whose names map to the same safe name therefore
				// share one folder.
				String iceCategoryFolderName = StringUtility.makeSafeFilename(iceCategoryDef.getDisplayName(locale));
				String iceCategoryPath = ExportUtility.makeDirectory(directory, iceCategoryFolderName);
				Element iceCategoryRoot = iceCategoryExporter.export(iceCategoryDef, iceCategoryPath, exportSettings);
				if (iceCategoryRoot != null) {
					equipmentRoot.add(iceCategoryRoot);
				}
			}
		}
	}


	/**
	 * Unlike attachments, the graphics element is added whenever the list is non-null, so an empty
	 * list still produces an empty graphics element.
	 */
	private void exportBackgroundGraphic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
		List<GraphicDef> graphicList = equipmentDef.getGraphics();
		if (graphicList != null) {
			Element graphicsElement = equipmentRoot.addElement("graphics");
			GraphicExporter graphicExporter = new GraphicExporter();
			for (GraphicDef graphicDef : graphicList) {
				Element graphicRoot = graphicExporter.export(graphicDef, directory, exportSettings);
				if (graphicRoot != null) {
					graphicsElement.add(graphicRoot);
				}
			}
		}
	}


	/**
	 * Behaves like graphics: a non-null but empty list still yields an empty logics element. Each
	 * logic is exported into the versioned equipment folder.
	 */
	private void exportEquipmentLogic(EquipmentDef equipmentDef, Element equipmentRoot, String directory, ExportSettings exportSettings) throws Exception {
		List<LogicDef> logicDefs = equipmentDef.getLogics();
		if (logicDefs != null) {
			Element logicsElement = equipmentRoot.addElement("logics");
			LogicExporter logicExporter = new LogicExporter();
			for (LogicDef logicDef : logicDefs) {
				Element logicRoot = logicExporter.export(logicDef, directory, exportSettings);
				if (logicRoot != null) {
					logicsElement.add(logicRoot);
				}
			}
		}
	}


	private void exportCcnProperties(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
		// At most one CCN properties record is fetched for this equipment from the database. When
		// none exists, nothing is added.
		CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), equipmentDef);
		if (ccnPropertiesDef != null) {
			CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
			Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
			if (propertiesRoot != null) {
				equipmentRoot.add(propertiesRoot);
			}
		}
	}


	private void exportBacviewScreens(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
		List<BacviewScreenDef> bacviewScreens = equipmentDef.getBacviewScreens();
		if (bacviewScreens != null && !bacviewScreens.isEmpty()) {
			BacviewScreenExporter bacviewScreenExporter = new BacviewScreenExporter();
			Element bacviewScreensRoot = equipmentRoot.addElement("bacview_screens");
			for (BacviewScreenDef bacviewScreenDef : bacviewScreens) {
				// The returned element is added without the null check used elsewhere, so this
				// relies on BacviewScreenExporter always returning an element. The exporter
				// receives no directory because this step writes no files.
				bacviewScreensRoot.add(bacviewScreenExporter.export(bacviewScreenDef, exportSettings));
			}
		}
	}


	/**
	 * Exports text only, with no directory argument. The bacviews wrapper is created only when the
	 * list is non-null and non-empty.
	 */
	private void exportBacviewText(EquipmentDef equipmentDef, Element equipmentRoot, ExportSettings exportSettings) {
		List<BacviewTextDef> bacviewTextDefs = equipmentDef.getBacviews();
		if (bacviewTextDefs != null && !bacviewTextDefs.isEmpty()) {
			Element bacviewsElement = equipmentRoot.addElement("bacviews");
			BacviewTextExporter bacviewTextExporter = new BacviewTextExporter();
			for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
				Element bacviewRoot = bacviewTextExporter.export(bacviewTextDef, exportSettings);
				if (bacviewRoot != null) {
					bacviewsElement.add(bacviewRoot);
				}
			}
		}
	}
	
	/**
	 * Creates a global_ices folder under the versioned equipment folder, then gives each
	 * referenced ICE its own subfolder named by the ICE's reference name. getICEDef is
	 * dereferenced directly, so each reference is expected to carry an ICE definition.
	 */
	private void exportGlobalICEReferences(EquipmentDef equipmentDef, Element equipmentRoot, String directoryPath, ExportSettings exportSettings) throws Exception {
		List<GlobalICEReferenceDef> globalIceReferences = equipmentDef.getGlobalICEReferences();
		if (globalIceReferences != null && !globalIceReferences.isEmpty() ) {
			String globalICEDirectoryPath =  ExportUtility.makeDirectory(directoryPath, "global_ices");
			Element globalIceReferencesElement = equipmentRoot.addElement("global_ice_references");
			ICEExporter globalICEExporter = new ICEExporter();
			for (GlobalICEReferenceDef globalIceReference : globalIceReferences) {
				ICEDef iceDef = globalIceReference.getICEDef();
				String iceFolder = ExportUtility.makeDirectory(globalICEDirectoryPath, iceDef.getReferenceName());
				Element iceElementRoot = globalICEExporter.export(iceDef, iceFolder, exportSettings);
				if(iceElementRoot!=null){
					globalIceReferencesElement.add(iceElementRoot);
				}				

			}
		}
		
	}

}
