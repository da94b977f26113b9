/*
 * Exports drivers in two ways. exportUsage builds a "driver" element for one usage, holding the
 * driver's name, an entry path for the given location and the usage's default flag, but writes no
 * file. exportAllToFile loads every driver usage from the cross database held in the settings,
 * writes each distinct driver whose usage's equipment and equipment category are both published
 * into a "driver" subfolder, and lists them in driver.xml beside that subfolder. driver.xml is
 * written only when at least one driver was exported.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class DriverExporter implements DataStoreConstants {

    public Element exportUsage(DriverUsageDef driverUsageDef, String exportLocation, ExportSettings exportSettings) {

        Element driverRoot = null;

        if(driverUsageDef != null) {

            driverRoot = Dom4JUtility.createDocument("driver");
            String fileName = driverUsageDef.getDriverDef().getName();
            driverRoot.addAttribute("name", fileName);

            // Here the location is used as given, with no "driver" subfolder appended as
            // exportAllToFile does.
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(exportLocation);
            driverRoot.addAttribute("path", entryPath);

            driverRoot.addAttribute("is_default", String.valueOf(driverUsageDef.isDefault()));
        }
        return driverRoot;
    }

    public void exportAllToFile(String exportLocation, ExportSettings exportSettings) throws Exception {

        List<DriverUsageDef> driverUsageDefs = DriverUsageMapper.findAll(exportSettings.getSalCrossDatabase());
        
        if (!driverUsageDefs.isEmpty()) {
            
            // Drivers already written; contains() uses DriverDef equality, so two usages of the
            // same driver on published equipment yield one file and one element.
            List<DriverDef> driverDefs = new ArrayList<DriverDef>();
            Element driversRoot = Dom4JUtility.createDocument("drivers");

            String driverDirectory = exportLocation + File.separator + "driver";
            for (DriverUsageDef driverUsageDef : driverUsageDefs) {

                DriverDef driverDef = driverUsageDef.getDriverDef();
                // Export each driver only once, and only for published equipment
                if(!driverDefs.contains(driverDef) && isParentEquipmentPublished(driverUsageDef)) {
                    Element driverElement = driversRoot.addElement("driver");
                    driverElement.addAttribute("name", driverDef.getName());
                    // All drivers share one directory, so every element gets the same entry path
                    // and elements differ only by name.
                    String entryPath = ExportUtility.getSalEntryPathFromDirectory(driverDirectory);
                    driverElement.addAttribute("path", entryPath);
                    exportDriverFile(driverDef.getName(), driverDef, driverDirectory);
                    driverDefs.add(driverDef);
                }
            }
            
            // If every usage was skipped as unpublished, the root has no children and no
            // driver.xml is written.
            if (!driversRoot.elements().isEmpty()) {
                Dom4JUtility.saveElementToFile(driversRoot, exportLocation + File.separator + "driver.xml", false);
            }
        }
    }

    private boolean isParentEquipmentPublished(DriverUsageDef driverUsageDef) {

        EquipmentDef equipmentDef = driverUsageDef.getEquipment();
        // Both levels must be published; published equipment in an unpublished category is
        // skipped.
        return equipmentDef.isPublish() && equipmentDef.getEquipmentCategory().isPublish();
    }

    private void exportDriverFile(String fileName, DriverDef driverDef, String exportLocation) {

        // Errors are rethrown, so a failed save stops the export before driver.xml is written.
        try {
            ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(driverDef.getData());
            StringUtility.saveToFolder(aByteArrayInputStream, exportLocation + File.separator + fileName, true);
        } catch (Exception e) {
            throw new RuntimeException("Could not save driver file " + fileName, e);
        }
    }
}
