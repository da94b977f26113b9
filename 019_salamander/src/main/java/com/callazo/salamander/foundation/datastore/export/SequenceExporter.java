package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;

import org.dom4j.Element;

/**
 * Exports a sequence of operation as a "sequence" element with its type and its text per locale.
 */
public class SequenceExporter implements DataStoreConstants {

    public Element export(SequenceOfOperationDef sequenceDef, ExportSettings exportSettings) {
        Element root = TextExportSupport.export("sequence", sequenceDef.getIdentifier(), sequenceDef::getSequenceText, exportSettings);
        root.addAttribute("type", String.valueOf(sequenceDef.getType()));
        return root;
    }
}
