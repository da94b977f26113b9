package com.callazo.salamander.foundation.datastore.factory.xml;

import com.callazo.salamander.foundation.project.SelectionMappingManager;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Makes the selection mappings of an equipment from the "selection_mappings" element of a library
 * file: each child element is one mapping.
 */
public class XmlSelectionMappingFactory {

    private XmlSelectionMappingFactory() {
    }

    public static SelectionMappingManager createSelectionMappingManager(Element selectionMappingsElement) {
        SelectionMappingManager manager = new SelectionMappingManager();
        Iterator iterator = selectionMappingsElement.elementIterator();
        while (iterator.hasNext())
            manager.addSelectionMapping(((Element) iterator.next()).createCopy());
        return manager;
    }
}
