package com.callazo.logicbuilder.foundation.links;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A wire on the logic page: a line through its joints that carries a value between the
 * receptacles and labels joined at its junctions.
 */
public class Wire implements JunctionContainer, ReferenceNameable, Paintable, Selectable {
    private final List<Point> joints = new ArrayList<Point>();
    private final BasicJunctionContainer basicJunctionContainer = new BasicJunctionContainer(false);
    private String referenceName;
    private Color color = Color.BLACK;

    /**
     * @param joints the points the wire runs through, from one end to the other.
     */
    public Wire(List<Point> joints) {
        for (Point joint : joints) {
            this.joints.add(new Point(joint));
        }
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }

    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
    }

    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
    }

    public boolean isInput() {
        return false;
    }

    public boolean isLabel() {
        return false;
    }

    public boolean isTerminator() {
        return false;
    }

    /**
     * @return the smallest rectangle holding every joint.
     */
    public Rectangle getBounds() {
        Rectangle bounds = null;
        for (Point joint : joints) {
            if (bounds == null) {
                bounds = new Rectangle(joint);
            } else {
                bounds.add(joint);
            }
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        if (dirtyRegion != null && !dirtyRegion.intersects(getBounds())) {
            return;
        }
        graphics.setColor(color);
        for (int i = 1; i < joints.size(); i++) {
            Point from = joints.get(i - 1);
            Point to = joints.get(i);
            graphics.drawLine(from.x, from.y, to.x, to.y);
        }
    }

    public String toString() {
        return "Wire '" + referenceName + "' " + joints.size() + " joints";
    }

    /** The number of points the wire runs through. */
    public int getJointCount() {
        return joints.size();
    }

    /**
     * The joints a wire had at one time, to tell whether they changed since and to give them back.
     */
    public static class WireJointsToken {
        private final Wire wire;
        private final List<Point> joints;

        private WireJointsToken(Wire wire) {
            this.wire = wire;
            this.joints = wire.getCopyOfJoints();
        }

        public Wire getWire() {
            return wire;
        }

        public boolean hasChanged() {
            return !joints.equals(wire.joints);
        }

        /** Gives the wire the joints it had. */
        public void restore() {
            wire.setJoints(joints);
        }
    }

    /** The wire's joints as they are now, to restore them later. */
    public WireJointsToken getWireJointsToken() {
        return new WireJointsToken(this);
    }

    /** The wire runs through copies of the points from now on. */
    public void setJoints(List<Point> joints) {
        List<Point> copy = new ArrayList<Point>();
        for (Point joint : joints)
            copy.add(new Point(joint));
        this.joints.clear();
        this.joints.addAll(copy);
    }

    /** True when the point lies within the margin of a segment of the wire. */
    public boolean isOnWire(Point point, double marginOfError) {
        for (int i = 1; i < joints.size(); i++) {
            if (Line2D.ptSegDist(joints.get(i - 1).x, joints.get(i - 1).y, joints.get(i).x, joints.get(i).y, point.x, point.y) <= marginOfError)
                return true;
        }
        return false;
    }

    /** Where the wire lies: the top left corner of its bounds. */
    public Point getLocation() {
        return getBounds().getLocation();
    }

    /** Moves the whole wire so that the top left corner of its bounds is at the location. */
    public void setLocation(Point location) {
        Point current = getLocation();
        for (Point joint : joints)
            joint.translate(location.x - current.x, location.y - current.y);
    }

    /** The junction of the wire at the point, or null. */
    public Junction getJunctionAt(Point point) {
        return basicJunctionContainer.getJunctionAt(point);
    }

    /** A copy of the points the wire runs through, which the wire's changes don't reach. */
    public List<Point> getCopyOfJoints() {
        List<Point> copy = new ArrayList<Point>();
        for (Point joint : joints)
            copy.add(new Point(joint));
        return copy;
    }

    /** The points the wire runs through, from one end to the other; changes reach the wire. */
    public List<Point> getJoints() {
        return joints;
    }
}
