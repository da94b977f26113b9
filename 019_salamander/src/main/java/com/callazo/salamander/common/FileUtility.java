package com.callazo.salamander.common;

import com.callazo.salamander.foundation.project.EquipmentBase;

import java.io.File;

/**
 * Names of the files rendered for an equipment: the equipment's display name made safe for file
 * names, in the destination folder, with the given ending (an extension such as ".vdx", or any
 * suffix such as "-manual.pdf").
 */
public class FileUtility {

    public static final String PREVIEW_SUFFIX = "_preview";

    private FileUtility() {
    }

    /**
     * FOLDER/NAME+ending, for example "AHU-1.equipment" for the equipment "AHU-1" and ".equipment".
     * An equipment without a display name is named by its type.
     */
    public static File getFileForRendering(EquipmentBase equipment, File destinationFolder, String ending) {
        return new File(destinationFolder, getBaseName(equipment) + ending);
    }

    /**
     * FOLDER/NAME_preview+ending, so that a preview never overwrites the file of a download.
     */
    public static File getFileForRenderingPreview(EquipmentBase equipment, File destinationFolder, String ending) {
        return new File(destinationFolder, getBaseName(equipment) + PREVIEW_SUFFIX + ending);
    }

    private static String getBaseName(EquipmentBase equipment) {
        String name = StringUtility.decodeNumericEntities(equipment.getDisplayName());
        if (name == null || name.trim().length() == 0) {
            name = equipment.getType();
        }
        name = StringUtility.makeSafeFilename(name);
        return name.length() == 0 ? "equipment" : name;
    }
}
