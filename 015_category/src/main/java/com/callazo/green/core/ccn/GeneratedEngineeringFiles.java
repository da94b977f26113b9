package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

import java.io.File;

/**
 * The files the equipment builder made for equipment: its program (by path), the view it shows
 * first, its device's driver and touch screen file; asking for one it did not make fails.
 */
public class GeneratedEngineeringFiles {
    /** A view the builder made. */
    public static class View {
        private final File file;

        public View(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    private final String equipmentPath;
    private final File view;
    private final File driver;
    private final File bacview;

    public GeneratedEngineeringFiles(String equipmentPath, File view, File driver, File bacview) {
        this.equipmentPath = equipmentPath;
        this.view = view;
        this.driver = driver;
        this.bacview = bacview;
    }

    /** The path of the program made; null or empty when none was. */
    public String getEquipmentPath() {
        return equipmentPath;
    }

    /** @throws CJException when no view was made */
    public View getView() throws CJException {
        return new View(made(view, "view"));
    }

    /** @throws CJException when no driver was made */
    public File getDriver() throws CJException {
        return made(driver, "driver");
    }

    /** @throws CJException when no touch screen file was made */
    public File getBacview() throws CJException {
        return made(bacview, "touch screen file");
    }

    private static File made(File file, String what) throws CJException {
        if (file == null)
            throw new CJException("The equipment builder made no " + what);
        return file;
    }
}
