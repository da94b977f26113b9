/*
 * Exports one graphic as a file plus a describing "graphic" element. The symbol file goes into a
 * subdirectory named after the graphic's identifier, and the element records its name, its entry
 * path relative to the equipment_export folder, its size flag and its identifier. The bytes are
 * the stored data unchanged unless both the run-wide and the per-equipment internationalization
 * flags are set. In that case the localizer rewrites them with the translations. A null graphic
 * produces no file and returns null.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.salamander.i18n.LocalizedStringManager;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.green.common.salamander.i18n.ViewSymbolLocalizer;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class GraphicExporter implements DataStoreConstants {

    public Element export(GraphicDef graphicDef, String directory, ExportSettings exportSettings) throws Exception {
        Element graphicRoot = null;
        if (graphicDef != null) {
            // directory needs to be the directory that will contain the graphic directory
            directory = directory + File.separator + graphicDef.getIdentifier();
            graphicRoot = Dom4JUtility.createDocument("graphic");
            // The directory must contain an equipment_export folder. For example,
            // ".../equipment_export/pumps/42" becomes "pumps/42/", with forward slashes and a
            // trailing slash.
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(directory);
            addGraphicToXML(graphicDef, graphicRoot, entryPath);
            // The symbol name is used both as the file name and as the element's name attribute,
            // so path plus name locates the file.
            String fileName = directory + File.separator + graphicDef.getSymbolName();
            exportGraphicFile(fileName, graphicDef, exportSettings);
        }
        return graphicRoot;
    }

    private void addGraphicToXML(GraphicDef graphicDef, Element graphicRoot, String entryPath) {
        graphicRoot.addAttribute("name", graphicDef.getSymbolName());
        graphicRoot.addAttribute("path", entryPath);
        graphicRoot.addAttribute("large_size", String.valueOf(graphicDef.isLargeSize()));
        graphicRoot.addAttribute("identifier", graphicDef.getIdentifier().toString());
    }

    private void exportGraphicFile(String fileName, GraphicDef graphicDef, ExportSettings exportSettings) throws Exception {
        byte[] symbolBytes;


        // Both checks are needed: the settings say whether this run localizes at all, and the flag
        // says whether the current equipment takes part.
        if (exportSettings.shouldInternationalize() && exportSettings.isCurrentEquipmentMarkedForI18N()) {
            symbolBytes = injectLocalizedText(graphicDef, exportSettings);
        } else {
            symbolBytes = graphicDef.getData();
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(symbolBytes);
        StringUtility.saveToFolder(byteStream, fileName, true);
        byteStream.close();
    }

    private byte[] injectLocalizedText(GraphicDef graphicDef, ExportSettings exportSettings) throws Exception {
        // The localizer starts from the stored symbol bytes and the default locale. The string map
        // holds every key used by this graphic's ID and table, with translations for each
        // requested locale whose variant text is non-empty.
        SymbolLocalizer symbolLocalizer = new ViewSymbolLocalizer(
                graphicDef.getData(),
                exportSettings.getDefaultLocale().getLocale());
        // load up a map of key strings to localized strings from the database
        LocalizedStringManager localizedStringManager = ExportUtility.buildLocalizedStringMap(graphicDef, exportSettings.getRequestedLocales(), exportSettings.getSalCrossDatabase());
        // Text must be inserted before the bytes are read back, or the stored data would be
        // returned unchanged.
        symbolLocalizer.insertLocalizedText(localizedStringManager);
        return symbolLocalizer.getSymbolBytes();
    }
}
