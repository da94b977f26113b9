package com.callazo.green.core.utility;

import java.io.File;

/**
 * The engineering files of equipment and its device: the equipment's program, the view it shows
 * first, the device's driver and its touch screen (BACview) file; each may be missing (null).
 */
public class EquipmentFileSet {
    private File equipment;
    private File defaultView;
    private File driver;
    private File bacview;

    public File getEquipment() {
        return equipment;
    }

    public void setEquipment(File equipment) {
        this.equipment = equipment;
    }

    public File getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(File defaultView) {
        this.defaultView = defaultView;
    }

    public File getDriver() {
        return driver;
    }

    public void setDriver(File driver) {
        this.driver = driver;
    }

    public File getBacview() {
        return bacview;
    }

    public void setBacview(File bacview) {
        this.bacview = bacview;
    }

    /** Whether the set has any file. */
    public boolean hasAny() {
        return equipment != null || defaultView != null || driver != null || bacview != null;
    }

    /** The names of the set's files, one a line; empty for none. */
    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (File file : new File[]{equipment, defaultView, driver, bacview}) {
            if (file != null)
                names.append(names.length() == 0 ? "" : "\n").append(file.getName());
        }
        return names.toString();
    }
}
