package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a wire joined to a wire being rerouted: its joint at the connection point follows that
 * point along the rerouted part, and an elbow keeps its segment there horizontal or vertical.
 */
public class WireTagAlongRerouter {
    private final ReroutingWire reroutingWire;
    private final Wire wire;
    private final Point connectionPoint;
    private final List<Point> originalJoints;
    private final Wire.WireJointsToken originalShape;
    /** The sum of the offsets of the reroute so far (taken away from the moved joints). */
    private final Point totalOffset = new Point();

    public WireTagAlongRerouter(ReroutingWire reroutingWire, Wire wire, Point connectionPoint) {
        this.reroutingWire = reroutingWire;
        this.wire = wire;
        this.connectionPoint = new Point(connectionPoint);
        this.originalJoints = wire.getCopyOfJoints();
        this.originalShape = wire.getWireJointsToken();
    }

    public Wire getWire() {
        return wire;
    }

    /** Reshapes the wire (from its shape before the reroute) to meet the wire rerouted by the offset. */
    public void reroute(Point offset, Rectangle affectedBounds) {
        totalOffset.translate(offset.x, offset.y);
        int index = originalJoints.indexOf(connectionPoint);
        Point newConnectionPoint = reroutingWire.getNewTagAlongLocation(totalOffset, connectionPoint, connectionPoint);
        if (index < 0 || newConnectionPoint == null)
            return;
        affectedBounds.add(wire.getBounds());
        List<Point> joints = new ArrayList<Point>();
        for (Point joint : originalJoints)
            joints.add(new Point(joint));
        joints.set(index, new Point(newConnectionPoint));
        // the neighbour toward the rest of the wire stays; an elbow joins it when the two no longer line up
        int neighbourIndex = index == 0 ? 1 : index - 1;
        if (neighbourIndex < joints.size()) {
            Point neighbour = joints.get(neighbourIndex);
            Point original = originalJoints.get(index);
            if (neighbour.x != newConnectionPoint.x && neighbour.y != newConnectionPoint.y) {
                Point elbow = neighbour.x == original.x ? new Point(neighbour.x, newConnectionPoint.y) : new Point(newConnectionPoint.x, neighbour.y);
                joints.add(Math.max(index, neighbourIndex), elbow);
            }
        }
        wire.setJoints(joints);
        affectedBounds.add(wire.getBounds());
    }

    /** @return the wire's shape before the reroute */
    public Wire.WireJointsToken save() {
        return originalShape;
    }

    /** Gives the wire its shape before the reroute again. */
    public void cancel() {
        originalShape.restore();
    }
}
