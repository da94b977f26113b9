package com.callazo.logicbuilder.foundation.links.editor;

import java.awt.Point;

/**
 * A joint of a wire while it is edited: its point, which the editor moves, and whether it shows
 * (an elbow the editor added is shown only while the wire needs it).
 */
public class EditableJoint {
    private final Point point;
    private boolean visible;
    private final boolean added;

    /** A joint of the wire itself, shown. */
    public EditableJoint(Point point) {
        this(point, true, false);
    }

    /**
     * @param added true for a joint the editor added to the wire, false for one of its own
     */
    public EditableJoint(Point point, boolean visible, boolean added) {
        this.point = point;
        this.visible = visible;
        this.added = added;
    }

    /** The joint's point; moving it moves the joint. */
    public Point getPoint() {
        return point;
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public void setLocation(int x, int y) {
        point.setLocation(x, y);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String toString() {
        return "(" + point.x + ", " + point.y + ")" + (visible ? "" : " hidden") + (added ? " added" : "");
    }
}
