package com.callazo.salamander.renderer;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installs the module's stylesheets under a base directory of the test's own and points the
 * product there, as an installation has them.
 */
class Stylesheets {
    static void install(File baseDir, String... names) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, baseDir.getAbsolutePath());
        File folder = EquipmentBuilderDirectory.getStylesheetDirectory();
        folder.mkdirs();
        for (String name : names) {
            try (InputStream in = Stylesheets.class.getResourceAsStream("/equipmentbuilder/stylesheets/" + name)) {
                Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
