/*
 * Reroutes a wire with a single corner joint. The constructor inserts that joint once after the
 * reroute point. Each reroute call shifts the moved part by the offset, then hides the corner
 * joint or places it at the corner so the two reroute joints stay connected orthogonally.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

public class SimpleRerouter implements WireRerouter {

    private ReroutingWire editableWire;
    private EditableJoint addedJoint;

    public SimpleRerouter(ReroutingWire editableWire) {
        this.editableWire = editableWire;
        // Inserting here, before any reroute call, puts the corner joint among the moved joints,
        // and makeOrthogonal then overrides its shifted position.
        this.addedJoint = this.editableWire.insert();
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireRerouter#getEditableWire()
     */
    public ReroutingWire getEditableWire() {
        return editableWire;
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireRerouter#save()
     */
    public Wire.WireJointsToken save() {
        return editableWire.save();
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireRerouter#reroute(java.awt.Point, java.awt.Rectangle)
     */
    public void reroute(Point offset, Rectangle affectedBounds) {
        editableWire.moveJointsBeforeTheReroute(offset, affectedBounds);
        makeOrthogonal(affectedBounds);
    }

    private void makeOrthogonal(Rectangle affectedBounds) {
        Point pointA = editableWire.getJointBeforeReroute().getPoint();
        Point pointB = editableWire.getJointAfterReroute().getPoint();
        affectedBounds.add(pointA);
        affectedBounds.add(pointB);

        // When the reroute ends share an x or a y, one straight segment is enough and the corner
        // joint is hidden.
        if (pointA.x == pointB.x || pointA.y == pointB.y) {
            addedJoint.setVisible(false);
        } else {
            addedJoint.setVisible(true);
            // The segment leaving A keeps its original orientation: on an originally horizontal
            // segment, A (10,20) and B (50,40) give a corner at (50,20), otherwise at (10,40).
            if (editableWire.wasOriginallyHorizontalAtReroutedSegment()) {
                addedJoint.getPoint().setLocation(pointB.x, pointA.y);
            } else {
                addedJoint.getPoint().setLocation(pointA.x, pointB.y);
            }
            affectedBounds.add(addedJoint.getX(), addedJoint.getY());
        }

    }

}
