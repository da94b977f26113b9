package com.callazo.green.common.salamander;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of an equipment menu (a category), holding its menu items. Groups read from a library
 * file also carry the id of that library.
 */
public class EquipmentGroup {
    private final String salId;
    private final String referenceName;
    private final String displayName;
    private final List<EquipmentItem> menuItems;

    public EquipmentGroup(String referenceName, String displayName, List<EquipmentItem> menuItems) {
        this(null, referenceName, displayName, menuItems);
    }

    public EquipmentGroup(String salId, String referenceName, String displayName, List<EquipmentItem> menuItems) {
        this.salId = salId;
        this.referenceName = referenceName;
        this.displayName = displayName;
        this.menuItems = menuItems == null ? new ArrayList<EquipmentItem>() : menuItems;
    }

    /** The first group of the list with this reference name (ignoring case), or null. */
    public static EquipmentGroup find(String referenceName, List<EquipmentGroup> groups) {
        for (EquipmentGroup group : groups) {
            if (group.getReferenceName() != null && group.getReferenceName().equalsIgnoreCase(referenceName))
                return group;
        }
        return null;
    }

    public void addMenuItem(EquipmentItem item) {
        menuItems.add(item);
    }

    public String getSalId() {
        return salId;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<EquipmentItem> getEquipmentItems() {
        return menuItems;
    }

    public String toString() {
        return displayName;
    }
}
