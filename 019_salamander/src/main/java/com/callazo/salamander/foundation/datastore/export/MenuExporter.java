/*
 * Builds a menu XML tree of published equipment grouped under published equipment categories, and
 * can save that tree as menu.xml. export adds one "menugroup" per category and one "menuitem" per
 * published equipment in it, then drops any group left without items. exportToFile runs export,
 * passes the serialized XML through StringUtility.stringToNumericEntity, and writes the result
 * into the given directory.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class MenuExporter implements DataStoreConstants {

	/**
	 * Fixed to English, so every display_name in the menu carries the English text.
	 */
	private Locale locale = Locale.ENGLISH;

	public Element export(String exportDirectoryPath, ExportSettings exportSettings) {

		SALCrossDatabase salCrossDatabase = exportSettings.getSalCrossDatabase();

		// Create DOM Document
		Element menuRoot = Dom4JUtility.createDocument("menu");

		// Group order in the menu follows the sorted order the mapper returns.
		List<EquipmentCategoryDef> equipmentCategoryDefs = EquipmentCategoryMapper.findAllPublishedSorted(salCrossDatabase);

		
		// find all Equipment Categories;  then get the equipment in each category and iterate...
		for (EquipmentCategoryDef equipmentCategoryDef : equipmentCategoryDefs) {

			// The group is added before its equipment is known, so it must be removed again if
			// nothing was added. For example, a category with zero published equipment leaves no
			// "menugroup" element.
			Element groupElement = addCategoryToXML(equipmentCategoryDef, menuRoot);

			List<EquipmentDef> equipmentDefs = EquipmentMapper.findByEquipmentCategoryAndPublished(salCrossDatabase,
					equipmentCategoryDef.getID());
			for (EquipmentDef equipmentDef : equipmentDefs) {
				addEquipmentToXML(equipmentDef, groupElement);
			}
			if (groupElement.elements().size() == 0) {
				menuRoot.remove(groupElement);
			}
		}

		return menuRoot;
	}

	public void exportToFile(String directory, ExportSettings exportSettings) {
		try {
			// The same directory is passed to export and used as the target folder for menu.xml.
			String xmlString = StringUtility.stringToNumericEntity(export(directory, exportSettings).asXML());
			File folderFile = new File(directory);
			StringUtility.saveString(xmlString, folderFile, "menu.xml");
		} catch (IOException e) {
			throw new RuntimeException("Could not save menu.xml in " + directory, e);
		}
	}

	private Element addCategoryToXML(EquipmentCategoryDef equipmentCategoryDef, Element menuRoot) {
		Element menuGroupElement = menuRoot.addElement("menugroup");
		menuGroupElement.addAttribute("display_name", equipmentCategoryDef.getDisplayName(locale));
		menuGroupElement.addAttribute("reference_name", equipmentCategoryDef.getReferenceName());
		return menuGroupElement;
	}

	/**
	 * The "version" attribute holds the minor version, and "major_version" holds the major
	 * version.
	 */
	public Element addEquipmentToXML(EquipmentDef equipmentDef, Element groupElement) {
		Element menuItemElement = groupElement.addElement("menuitem");
		menuItemElement.addAttribute("reference_name", equipmentDef.getReferenceName());
		menuItemElement.addAttribute("display_name", equipmentDef.getDisplayName(locale));
		menuItemElement.addAttribute("show_in_spec", Boolean.toString(equipmentDef.isShowInSpec()));
		menuItemElement.addAttribute("show_in_engineering", Boolean.toString(equipmentDef.isShowInEngineering()));
		menuItemElement.addAttribute("major_version", equipmentDef.getMajorVersion());
		menuItemElement.addAttribute("version", equipmentDef.getMinorVersion());
		menuItemElement.addAttribute("restriction", equipmentDef.getRestriction());

		return menuItemElement;
	}
}
