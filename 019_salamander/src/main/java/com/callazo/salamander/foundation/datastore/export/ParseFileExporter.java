package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;

import org.dom4j.Element;

/**
 * Exports a model-number parse file: the script into the parse file folder and a "parse_file"
 * element with its identifier.
 */
public class ParseFileExporter implements DataStoreConstants {

    public Element export(ParseFileDef parseFileDef, String directory, ExportSettings exportSettings) {
        if (parseFileDef == null)
            return null;
        Element parseFileRoot = Dom4JUtility.createDocument("parse_file");
        parseFileRoot.addAttribute("identifier", String.valueOf(parseFileDef.getIdentifier()));
        FileExportSupport.writeFile(parseFileRoot, parseFileDef.getName(), parseFileDef.getData(), directory);
        return parseFileRoot;
    }
}
