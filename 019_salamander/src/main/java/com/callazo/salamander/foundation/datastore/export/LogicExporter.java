/*
 * Writes one logic definition's data to a file and returns a "logic" element that records where it
 * was written. export derives a subfolder from the directory and the logic identifier, and sets
 * name, path and identifier attributes. It then writes the bytes to a file named after the symbol
 * name. When internationalization is requested and the current equipment is marked for it, the
 * bytes first pass through a symbol localizer that inserts localized text for the requested
 * locales.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.salamander.i18n.LocalizedStringManager;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class LogicExporter implements DataStoreConstants {

	public LogicExporter() {
	}

	/**
	 * A null definition returns null and writes nothing.
	 */
	public Element export(LogicDef logicDef, String directory, ExportSettings exportSettings) throws Exception {

		Element logicRoot = null;
		if (logicDef != null) {

			// The subfolder holds the file. For example, directory "out/ahu" with identifier 42
			// becomes "out/ahu/42", and the file is "out/ahu/42/" plus the symbol name.
			directory = directory + File.separator + logicDef.getIdentifier();

			logicRoot = Dom4JUtility.createDocument("logic");
			// The entry path is computed from the identifier subfolder, not from the parent
			// directory passed in.
			String entryPath = ExportUtility.getSalEntryPathFromDirectory(directory);

			addLogicToXML(logicDef, logicRoot, entryPath);

			String fileName = directory + File.separator + logicDef.getSymbolName();
			exportLogicFile(fileName, logicDef, exportSettings);
		}

		return logicRoot;
	}

	private void addLogicToXML(LogicDef logicDef, Element logicRoot, String entryPath) {
		String name = logicDef.getSymbolName();
		logicRoot.addAttribute("name", name);
		logicRoot.addAttribute("path", entryPath);
		logicRoot.addAttribute("identifier", logicDef.getIdentifier().toString());
	}

	private void exportLogicFile(String fileName, LogicDef logicDef, ExportSettings exportSettings) throws Exception {
		byte[] logicBytes;

		// Both settings must be true; otherwise the stored bytes are written unchanged.
		final boolean needI18N = exportSettings.shouldInternationalize() && exportSettings.isCurrentEquipmentMarkedForI18N();
		if (needI18N) {
			logicBytes = injectLocalizedText(logicDef, exportSettings);
		} else
			logicBytes = logicDef.getData();

		ByteArrayInputStream byteStream = new ByteArrayInputStream(logicBytes);
		StringUtility.saveToFolder(byteStream, fileName, true);
		byteStream.close();
	}

	/**
	 * The localizer must receive the original symbol bytes before the localized strings are
	 * inserted. The returned bytes are read back only after insertion.
	 */
	private byte[] injectLocalizedText(LogicDef logicDef, ExportSettings exportSettings) throws Exception {

		SymbolLocalizer symbolLocalizer = exportSettings.getExportRenderer().getLogicRenderer().createSymbolLocalizer();
		symbolLocalizer.setSymbolBytes(logicDef.getData());

		LocalizedStringManager localizedStringManager = ExportUtility.buildLocalizedStringMap(logicDef, exportSettings.getRequestedLocales(), exportSettings.getSalCrossDatabase());
		symbolLocalizer.insertLocalizedText(localizedStringManager);

		return symbolLocalizer.getSymbolBytes();

	}
}
