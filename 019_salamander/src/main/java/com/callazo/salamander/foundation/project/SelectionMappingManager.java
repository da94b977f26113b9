package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The selection mappings of an equipment definition: for each mapping file of the library, its
 * XML (which maps the ICE selections of older equipment versions onto this one).
 */
public class SelectionMappingManager {
    private final List<Element> mappings = new ArrayList<Element>();

    public void addSelectionMapping(Element mapping) {
        mappings.add(mapping);
    }

    public List<Element> getSelectionMappings() {
        return mappings;
    }
}
