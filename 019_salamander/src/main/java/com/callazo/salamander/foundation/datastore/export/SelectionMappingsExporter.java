package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;

import java.io.ByteArrayInputStream;

import org.dom4j.Element;

/**
 * Exports the selection mapping file of an equipment as a "selection_mappings" element holding the
 * mappings of the file (read by XmlSelectionMappingFactory). Null without a file or for a file that
 * is no XML.
 */
public class SelectionMappingsExporter implements DataStoreConstants {

    public Element export(SelectionMappingDef selectionMappingDef, ExportSettings exportSettings) {
        if (selectionMappingDef == null || selectionMappingDef.getData() == null)
            return null;
        try {
            Element mappings = Dom4JUtility.loadXMLDocument(new ByteArrayInputStream(selectionMappingDef.getData()));
            Element selectionMappingsRoot = Dom4JUtility.createDocument("selection_mappings");
            for (Object mapping : mappings.elements())
                selectionMappingsRoot.add(((Element) mapping).createCopy());
            return selectionMappingsRoot;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
