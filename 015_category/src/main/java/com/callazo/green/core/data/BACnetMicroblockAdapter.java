package com.callazo.green.core.data;

/**
 * A BACnet microblock (a point) seen through its children: "present_value" (its value) and
 * "units". Its microblocks below it (category 64) are nested points.
 */
public class BACnetMicroblockAdapter extends MicroblockAdapter {
    /** The node category of microblocks. */
    static final int MICROBLOCK_CATEGORY = 64;

    public BACnetMicroblockAdapter(CoreNode node) {
        super(node);
    }

    /** Whether microblocks lie below this one. */
    public boolean hasNestedAdapters() {
        return !getNode().getChildrenByCategory(MICROBLOCK_CATEGORY).isEmpty();
    }

    /** The node of the point's value (its child "present_value"); null when it has none. */
    public CoreNode getValueNode() {
        return childOrNull("present_value");
    }

    /** The node of the point's units (its child "units"); null when it has none. */
    public CoreNode getUnitsNode() {
        return childOrNull("units");
    }

    /** Whether the point is enabled: its POINT_ENABLED property is not "false". */
    public boolean isEnabledPoint() {
        return !"false".equalsIgnoreCase(ChangeProperty.POINT_ENABLED.getProperty(getNode()));
    }

    private CoreNode childOrNull(String name) {
        return getNode().hasChild(name) ? getNode().getExpectedChild(name) : null;
    }
}
