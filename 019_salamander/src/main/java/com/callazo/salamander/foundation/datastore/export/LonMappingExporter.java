/*
 * Writes a LON mapping definition's data into the given directory under the definition's own file
 * name. Returns a "lon_mapping" element naming that file and its entry path. A null definition
 * returns null and writes nothing. No identifier subfolder is added, unlike logic export.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class LonMappingExporter implements DataStoreConstants {

	public Element export(LonMappingDef lonMappingDef, String directory, ExportSettings exportSettings) {

		Element lonMappingRoot = null;
		if (lonMappingDef != null) {

			lonMappingRoot = Dom4JUtility.createDocument("lon_mapping");
			String fileName = lonMappingDef.getFileName();

			lonMappingRoot.addAttribute("name", fileName);
			lonMappingRoot.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));

			exportLonMappingFile(fileName, lonMappingDef, directory);
		}

		return lonMappingRoot;
	}

	/**
	 * Any failure while writing is rethrown as an unchecked RuntimeException that names the file,
	 * so export declares no checked exception.
	 */
	private void exportLonMappingFile(String fileName, LonMappingDef lonMappingDef, String directory) {

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(lonMappingDef.getData());
			StringUtility.saveToFolder(byteStream, directory + File.separator + fileName, true);
		} catch (Exception e) {
			throw new RuntimeException("Could not write LON mapping file " + fileName, e);
		}
	}
}
