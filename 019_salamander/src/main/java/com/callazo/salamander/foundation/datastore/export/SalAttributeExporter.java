/*
 * Collects the library's exportable name/value attributes into one "sal_attributes" element.
 * export reads every SalAttributeDef from the cross database, keeps those flagged for export, and
 * passes each one to the static helper. The helper is public, so it can also append a single entry
 * to an existing element.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;

import org.dom4j.Element;

/**
 * Exports the library's attributes that are marked for export as the "sal_attributes" element of
 * file_info.xml (read by FileConnection.getSalAttributeValue).
 */
public class SalAttributeExporter {

    /**
     * Appends a new child rather than replacing one, so two calls with the same name produce two
     * entries with that name.
     */
    public static void addSalAttributeToXML(String name, String value, Element salAttributesElement) {
        Element attribute = salAttributesElement.addElement("sal_attribute");
        attribute.addAttribute("name", name);
        attribute.addAttribute("value", value);
    }

    public Element export(ExportSettings exportSettings) {
        Element salAttributesElement = Dom4JUtility.createDocument("sal_attributes");
        for (SalAttributeDef attribute : SALAttributeMapper.findAll(exportSettings.getSalCrossDatabase())) {
            // Attributes not flagged for export are left out entirely.
            if (attribute.isExport())
                addSalAttributeToXML(attribute.getName(), attribute.getValue(), salAttributesElement);
        }
        return salAttributesElement;
    }
}
