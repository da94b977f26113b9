/*
 * Builds ccn_autodiscovery.xml, a list of the published equipment that has a CCN PIC type.
 * EquipmentMapper supplies the published equipment, and CCNPropertiesMapper looks up each one's
 * CCN properties in the same cross database. Only equipment with a non-blank PIC type gets an
 * element. The whole tree is built in memory and saved once after the loop, so an exception raised
 * inside the loop means this call writes no file.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;

import java.io.File;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Writes ccn_autodiscovery.xml: one "equipment" element per published equipment with a CCN PIC
 * type (pic_type in upper case, reference_name, display_name, major_version, version,
 * restriction), which FileConnection and GetCcnProperties read to find equipment by PIC type.
 */
public class CcnAutoDiscoveryExporter {

    public void exportAllToFile(String directory, ExportSettings exportSettings) throws Exception {
        Locale locale = exportSettings.getDefaultLocale().getLocale();
        Element root = Dom4JUtility.createDocument("ccn_autodiscovery");
        for (EquipmentDef equipmentDef : EquipmentMapper.findAllPublished(exportSettings.getSalCrossDatabase())) {
            CcnPropertiesDef properties = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), equipmentDef);
            // Equipment with no properties, or with a PIC type that is null, empty or only
            // whitespace (for example "  "), gets no element at all.
            if (properties == null || properties.getPicType() == null || properties.getPicType().trim().length() == 0)
                continue;
            Element equipment = root.addElement("equipment");
            // toUpperCase() with no argument uses the JVM's default locale, so a stored "pic1" is
            // written as "PIC1".
            equipment.addAttribute("pic_type", properties.getPicType().toUpperCase());
            equipment.addAttribute("reference_name", equipmentDef.getReferenceName());
            equipment.addAttribute("display_name", equipmentDef.getDisplayName(locale));
            equipment.addAttribute("major_version", equipmentDef.getMajorVersion());
            equipment.addAttribute("version", equipmentDef.getMinorVersion());
            // A null restriction becomes an empty string, so the restriction attribute is always
            // present; the other values are added exactly as the definition returns them.
            equipment.addAttribute("restriction", equipmentDef.getRestriction() == null ? "" : equipmentDef.getRestriction());
        }
        // The file name is fixed and is joined to the given directory with the platform separator.
        Dom4JUtility.saveElementToFile(root, directory + File.separator + "ccn_autodiscovery.xml", true);
    }
}
