package com.callazo.salamander.foundation.datastore.factory.database;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.project.SelectionMappingManager;

import java.io.ByteArrayInputStream;

/**
 * Makes the selection mappings of an equipment from its selection mapping file in a library
 * database (an XML document whose children are the mappings). Without a file the manager is empty.
 */
public class DbSelectionMappingFactory {

    private DbSelectionMappingFactory() {
    }

    public static SelectionMappingManager createSelectionMappingManager(EquipmentDef equipmentDef) {
        SelectionMappingManager manager = new SelectionMappingManager();
        SelectionMappingDef mapping = equipmentDef.getSelectionMapping();
        if (mapping != null && mapping.getData() != null) {
            org.dom4j.Element root = Dom4JUtility.loadXMLDocument(new ByteArrayInputStream(mapping.getData()));
            for (Object child : root.elements())
                manager.addSelectionMapping(((org.dom4j.Element) child).createCopy());
        }
        return manager;
    }
}
