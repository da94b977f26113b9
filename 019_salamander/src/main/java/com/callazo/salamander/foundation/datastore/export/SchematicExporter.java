package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;

import org.dom4j.Element;

/**
 * Exports a schematic: its file into the equipment folder and a "schematic" element with its
 * identifier and type, which FileConnection looks up.
 */
public class SchematicExporter implements DataStoreConstants {

    public Element export(SchematicDef schematicDef, String directory, ExportSettings exportSettings) {
        if (schematicDef == null)
            return null;
        Element schematicRoot = Dom4JUtility.createDocument("schematic");
        schematicRoot.addAttribute("identifier", String.valueOf(schematicDef.getIdentifier()));
        schematicRoot.addAttribute("type", String.valueOf(schematicDef.getType()));
        FileExportSupport.writeFile(schematicRoot, schematicDef.getFileName(), schematicDef.getData(), directory);
        return schematicRoot;
    }
}
