/*
 * Reroutes a wire during a drag: each reroute call asks the wire to move its joints by the offset,
 * then either shows and places two extra joints or hides them. Both extra joints come from
 * ReroutingWire.insert in the constructor, so this rerouter owns them for its whole life.
 * affectedBounds is grown in place, so the caller's rectangle covers the placed joints.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Reroutes a wire orthogonally.  Two extra joints are inserted; when the moved joint ends up diagonal to the joint
 * after it, they are shown at a dock offset from the moved joint so the wire keeps horizontal and vertical segments.
 */
public class DockHorizontallyRerouter implements WireRerouter {
    private ReroutingWire editableWire;
    private EditableJoint addedJointA;
    private EditableJoint addedJointB;
    private int dockLengthMutliplier;
    private int highestDockMultiplier;
    private boolean dockFromLeftToRight;

    public DockHorizontallyRerouter(ReroutingWire editableWire, boolean dockFromLeftToRight, int dockLengthMutliplier,
                                    int highestDockMultiplier) {
        this.dockFromLeftToRight = dockFromLeftToRight;
        this.dockLengthMutliplier = dockLengthMutliplier;
        this.highestDockMultiplier = highestDockMultiplier;
        this.editableWire = editableWire;
        this.addedJointA = this.editableWire.insert();
        this.addedJointB = this.editableWire.insert();
    }

    public ReroutingWire getEditableWire() {
        return editableWire;
    }

    public Wire.WireJointsToken save() {
        return editableWire.save();
    }

    public void reroute(Point offset, Rectangle affectedBounds) {
        editableWire.moveJointsBeforeTheReroute(offset, affectedBounds);
        dockHorizontally(affectedBounds);
    }

    /**
     * Extra joints are needed only when the joints on either side of the reroute differ in both x
     * and y; when they share a row or a column they are hidden.
     */
    private void dockHorizontally(Rectangle affectedBounds) {
        if (editableWire.getJointBeforeReroute().getX() != editableWire.getJointAfterReroute().getX() &&
                editableWire.getJointBeforeReroute().getY() != editableWire.getJointAfterReroute().getY()) {
            addedJointA.setVisible(true);
            addedJointB.setVisible(true);
            makeOrthogonalDockHorizontally(affectedBounds);
        } else {
            addedJointA.setVisible(false);
            addedJointB.setVisible(false);
        }
    }

    protected void makeOrthogonalDockHorizontally(Rectangle affectedBounds) {
        int dockLength = 0;
        // Compares the added joints' positions from the previous placement, or from insert on the
        // first call. Example with highestDockMultiplier 3 and dockLengthMutliplier 1: A above B
        // gives (3 + 1 - 1) * 8 = 24, otherwise 1 * 8 = 8.
        if (addedJointA.getY() < addedJointB.getY()) {
            dockLength = (highestDockMultiplier + 1 - dockLengthMutliplier) * 8;
        } else {
            dockLength = dockLengthMutliplier * 8;
        }
        int newX = 0;
        if (dockFromLeftToRight) {
            newX = editableWire.getJointBeforeReroute().getX() - dockLength;
        } else {
            newX = editableWire.getJointBeforeReroute().getX() + dockLength;
        }
        // A is level with the joint before the reroute and B with the joint after it, both at
        // newX, so the run from A to B is vertical.
        addedJointB.setLocation(newX, editableWire.getJointAfterReroute().getY());
        addedJointA.setLocation(newX, editableWire.getJointBeforeReroute().getY());
        affectedBounds.add(addedJointA.getX(), addedJointA.getY());
        affectedBounds.add(addedJointB.getX(), addedJointB.getY());
    }
}
