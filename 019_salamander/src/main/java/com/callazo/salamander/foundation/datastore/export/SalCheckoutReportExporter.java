/*
 * Writes a report of the published equipment in the library being exported. It takes the library's
 * display name from the settings and lists each published equipment from EquipmentMapper, with
 * display names in the default locale. EquipmentVersionHandler combines the major and minor
 * versions into one string. The document is saved once, after the loop.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;

import java.io.File;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Writes checkout_report.xml: the published equipment of the exported library, each with its
 * reference name, display name and full version, for checking what a library holds.
 */
public class SalCheckoutReportExporter {

    public void exportToFile(String directory, ExportSettings exportSettings) throws Exception {
        Locale locale = exportSettings.getDefaultLocale().getLocale();
        Element report = Dom4JUtility.createDocument("checkout_report");
        report.addAttribute("sal", exportSettings.getSal().getDisplayName());
        for (EquipmentDef equipmentDef : EquipmentMapper.findAllPublished(exportSettings.getSalCrossDatabase())) {
            Element equipment = report.addElement("equipment");
            equipment.addAttribute("reference_name", equipmentDef.getReferenceName());
            equipment.addAttribute("display_name", equipmentDef.getDisplayName(locale));
            // ccn_autodiscovery.xml keeps the major and minor versions as separate attributes;
            // this report stores only the combined form produced by getFullVersion.
            equipment.addAttribute("version", new EquipmentVersionHandler(equipmentDef.getMajorVersion(),
                    equipmentDef.getMinorVersion()).getFullVersion());
        }
        // The file name is fixed, so every export into the same directory targets the same
        // checkout_report.xml path.
        Dom4JUtility.saveElementToFile(report, directory + File.separator + "checkout_report.xml", true);
    }
}
