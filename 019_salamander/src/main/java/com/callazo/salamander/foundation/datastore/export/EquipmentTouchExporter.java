package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class EquipmentTouchExporter implements DataStoreConstants {

	public Element export(EquipmentTouchDef equipmentTouchDef, String directory, ExportSettings exportSettings) {
		Element equipmentTouchRoot = null;
		if (equipmentTouchDef != null) {
			// Make adjustment to the directory path
			directory = directory + File.separator + equipmentTouchDef.getIdentifier();

			equipmentTouchRoot = Dom4JUtility.createDocument("equipment_touch");

			// Write the attributes of the equipment touch
			String fileName = equipmentTouchDef.getFileName();
			equipmentTouchRoot.addAttribute("name", fileName);
			equipmentTouchRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));
			equipmentTouchRoot.addAttribute("identifier", equipmentTouchDef.getIdentifier().toString());

			// Output the equipment touch to the file system
			exportEquipmentTouchFile(fileName, equipmentTouchDef, directory);
		}
		return equipmentTouchRoot;
	}


	/**
	 * Write failures are rethrown as unchecked exceptions, so no XML element is returned when the
	 * file was not written.
	 */
	private void exportEquipmentTouchFile(String fileName, EquipmentTouchDef equipmentTouchDef, String directory) {
		// Save file as specified fileName
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(equipmentTouchDef.getData());
			StringUtility.saveToFolder(byteStream, directory + File.separator + fileName, true);
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to write equipment touch file " + fileName, e);
		}
	}
}
