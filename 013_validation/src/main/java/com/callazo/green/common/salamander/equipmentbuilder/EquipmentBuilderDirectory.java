package com.callazo.green.common.salamander.equipmentbuilder;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;

/**
 * The folders of the equipment builder below the product's base directory
 * (CJProductDirectories.getBaseDir()): "equipmentbuilder/sals" holds the libraries (".sal"
 * files), "equipmentbuilder/stylesheets" the XSL stylesheets the specification writers use.
 */
public class EquipmentBuilderDirectory {

    private EquipmentBuilderDirectory() {
    }

    public static File getEquipmentBuilderDirectory() {
        return new File(CJProductDirectories.getBaseDir(), "equipmentbuilder");
    }

    public static File getSalsDirectory() {
        return new File(getEquipmentBuilderDirectory(), "sals");
    }

    public static File getStylesheetDirectory() {
        return new File(getEquipmentBuilderDirectory(), "stylesheets");
    }
}
