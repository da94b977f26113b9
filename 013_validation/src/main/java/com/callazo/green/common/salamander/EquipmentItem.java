/*
 * Holds the fixed values of one menu entry; the five-argument constructor hands on to the full one
 * with no PIC type, and toString makes the menu text from the name, version and flag.
 */
package com.callazo.green.common.salamander;

/**
 * One entry of an equipment menu: an equipment type of a library with its version.
 */
public class EquipmentItem {
    private final String referenceName;
    private final String displayName;
    private final String version;
    private final String picType;
    private final boolean showVersionInMenu;
    private final String restriction;

    public EquipmentItem(String referenceName, String displayName, String version, boolean showVersionInMenu,
                         String restriction) {
        // Items made this way have a null PIC type.
        this(referenceName, displayName, version, null, showVersionInMenu, restriction);
    }

    public EquipmentItem(String referenceName, String displayName, String version, String picType,
                         boolean showVersionInMenu, String restriction) {
        this.referenceName = referenceName;
        this.displayName = displayName;
        this.version = version;
        this.picType = picType;
        this.showVersionInMenu = showVersionInMenu;
        // restriction is stored as given, null included; this class never reads it.
        this.restriction = restriction;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public String getPicType() {
        return picType;
    }

    public boolean isShowVersionInMenu() {
        return showVersionInMenu;
    }

    public String getRestriction() {
        return restriction;
    }

    /** The menu text: the display name, followed by the version when the menu shows versions. */
    public String toString() {
        // A null version shows the bare display name even when showVersionInMenu is set; with it
        // set, "Pump" and "2.1" give "Pump (2.1)".
        return showVersionInMenu && version != null ? displayName + " (" + version + ")" : displayName;
    }
}
