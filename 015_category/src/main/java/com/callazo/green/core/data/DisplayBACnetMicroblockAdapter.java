package com.callazo.green.core.data;

/**
 * A microblock whose point microblocks take a value of any BACnet data type, as its property
 * sheet shows them together: their base data type (each point's attribute "basedatatype", a data
 * type number, see DataType) is one when they agree and inconsistent when they don't.
 */
public class DisplayBACnetMicroblockAdapter {
    static final NodeAttribute BASE_DATA_TYPE = NodeAttribute.lookup("basedatatype");

    private final CoreNode node;

    public DisplayBACnetMicroblockAdapter(CoreNode node) {
        this.node = node;
    }

    public CoreNode getNode() {
        return node;
    }

    /** The point microblocks: the children with a base data type. */
    private java.util.List<CoreNode> points() {
        java.util.List<CoreNode> points = new java.util.ArrayList<CoreNode>();
        for (CoreNode child : node.getChildren())
            if (child.hasAttribute(BASE_DATA_TYPE))
                points.add(child);
        return points;
    }

    /** Whether the microblock's values can be read from its device now. */
    public boolean isOnline() {
        try {
            return node.canReadFromField();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /** Whether the points have different base data types. */
    public boolean isInconsistent() {
        Integer type = null;
        for (CoreNode point : points()) {
            int t = point.getIntAttribute(BASE_DATA_TYPE, -1);
            if (type != null && type != t)
                return true;
            type = t;
        }
        return false;
    }

    /** The base data type of the points (the first point's); -1 when there is none. */
    public Short getBaseDataType() {
        java.util.List<CoreNode> points = points();
        return (short) (points.isEmpty() ? -1 : points.get(0).getIntAttribute(BASE_DATA_TYPE, -1));
    }

    /** Gives every point the base data type. */
    public void resetAll(short dataType) {
        for (CoreNode point : points())
            point.setIntAttribute(BASE_DATA_TYPE, dataType);
    }

    /** Whether the user may change the type: the node may be edited and its values written to the field. */
    public boolean isWriteable() {
        try {
            return node.hasEditPriv() && node.canWriteToField();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }
}
