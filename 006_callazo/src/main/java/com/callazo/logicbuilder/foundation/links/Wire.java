package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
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
public class Wire implements JunctionContainer, ReferenceNameable, Paintable, Selectable, Definitionable, UserDisplayable, com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator {
    /** The definition of wires made without one (read from a file, drawn by the window). */
    private static final WireDefinition DEFAULT_DEFINITION = new WireDefinition(new WireSkin());

    private final List<Point> joints = new ArrayList<Point>();
    private final BasicJunctionContainer basicJunctionContainer = new BasicJunctionContainer(false);
    private String referenceName;
    /** Gray shows on the window's white page and on a preview's black alike. */
    private Color color = Color.GRAY;
    private final WireDefinition definition;
    private Type type;

    /**
     * An analog wire of the default definition.
     * @param joints the points the wire runs through, from one end to the other.
     */
    public Wire(List<Point> joints) {
        this(DEFAULT_DEFINITION, joints, Type.ANALOG);
    }

    /**
     * @param joints the points the wire runs through, from one end to the other.
     */
    public Wire(WireDefinition definition, List<Point> joints, Type type) {
        this.definition = definition;
        this.type = type;
        for (Point joint : joints) {
            this.joints.add(new Point(joint));
        }
    }

    public Definition getDefinition() {
        return definition;
    }

    /** The kind of value the wire carries. */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return valueSetIdentifier.getLanguageInfo().getText(definition.getDisplayNameResourceKey()) + " " + referenceName;
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return referenceName;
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
     * @return the smallest rectangle holding the pixel of every joint (so a straight wire's is not
     *         empty, and a dirty region meets it).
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
        return bounds == null ? new Rectangle() : new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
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

    /**
     * @return null when the wire runs through exactly these points, in this order; else what
     *         differs
     */
    public String compare(Point... points) {
        if (points.length != joints.size())
            return "Wire " + getReferenceName() + " has " + joints.size() + " joints " + joints + ", expected " + points.length + " " + java.util.Arrays.asList(points);
        for (int i = 0; i < points.length; i++) {
            if (!joints.get(i).equals(points[i]))
                return "Wire " + getReferenceName() + " joint " + i + " is (" + joints.get(i).x + ", " + joints.get(i).y + "), expected (" + points[i].x + ", " + points[i].y + ")";
        }
        return null;
    }

    /** The points the wire runs through, from one end to the other; changes reach the wire. */
    public List<Point> getJoints() {
        return joints;
    }

    public Point getFirstJoint() {
        return joints.get(0);
    }

    public Point getLastJoint() {
        return joints.get(joints.size() - 1);
    }

    /** The joint within the margin of the point, or null. */
    public Point getJoint(Point point, double marginOfError) {
        for (Point joint : joints) {
            if (joint.distance(point) <= marginOfError)
                return joint;
        }
        return null;
    }

    /** Which segment of a wire lies under a point: the index of its first joint, and its direction. */
    public static class SegmentInfo {
        public final int index;
        public final boolean isVertical;

        SegmentInfo(int index, boolean isVertical) {
            this.index = index;
            this.isVertical = isVertical;
        }
    }

    /** The segment within the margin of the point, or null when the point is off the wire. */
    public SegmentInfo getSegmentIndex(Point point, double marginOfError) {
        for (int i = 1; i < joints.size(); i++) {
            Point from = joints.get(i - 1);
            Point to = joints.get(i);
            if (Line2D.ptSegDist(from.x, from.y, to.x, to.y, point.x, point.y) <= marginOfError)
                return new SegmentInfo(i - 1, from.x == to.x);
        }
        return null;
    }

    /**
     * True when a joint lies within the margin of the point and can go: it is no end, and the
     * joints on either side of it line up, so the wire stays horizontal and vertical without it.
     */
    public boolean canRemoveJoint(Point point, double marginOfError) {
        int index = joints.indexOf(getJoint(point, marginOfError));
        if (index <= 0 || index >= joints.size() - 1)
            return false;
        Point before = joints.get(index - 1);
        Point after = joints.get(index + 1);
        return before.x == after.x || before.y == after.y;
    }

    /** Removes the joint at the point, when it can go. */
    public void removeJoint(Point point, double marginOfError) {
        if (canRemoveJoint(point, marginOfError))
            joints.remove(getJoint(point, marginOfError));
    }

    /**
     * Puts a joint into the segment under the point, where the point falls on it (on the grid);
     * nothing when the point is off the wire or on a joint.
     */
    public void addJoint(Point point, double marginOfError) {
        SegmentInfo segmentInfo = getSegmentIndex(point, marginOfError);
        if (segmentInfo == null || getJoint(point, marginOfError) != null)
            return;
        Point from = joints.get(segmentInfo.index);
        Point joint = new Point(point);
        Utility.snapPointToGrid(joint);
        if (segmentInfo.isVertical)
            joint.x = from.x;
        else
            joint.y = from.y;
        joints.add(segmentInfo.index + 1, joint);
    }

    /** The way the segment under the point is reshaped: NORTH for a horizontal one, EAST for a vertical one; null off the wire. */
    public ResizeEdge getReshapeDirection(Point point, double marginOfError) {
        SegmentInfo segmentInfo = getSegmentIndex(point, marginOfError);
        if (segmentInfo == null)
            return null;
        return segmentInfo.isVertical ? ResizeEdge.EAST : ResizeEdge.NORTH;
    }

    /** Paints a handle in the color at each joint, where the user may drag the wire. */
    public void paintEditableHandles(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo) {
        definition.getWireSkin().paintHandles(graphics, joints, type, color);
    }

    /**
     * Writes the Java line that draws this wire through its joints in a test foundation: the
     * variable is "selectedWire" or "wire" with a counter, the type Type.ANALOG or Type.BINARY.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, com.callazo.logicbuilder.foundation.LogicBlock parentLogicBlock) {
        String variableName = interaction.isSelected(this, parentLogicBlock) ? "selectedWire" : "wire";
        int index = interaction.getVariableIndex(variableName);
        interaction.incrementVariableIndex(variableName);
        StringBuilder points = new StringBuilder();
        for (Point joint : joints) {
            points.append(points.length() == 0 ? "" : ", ").append("new Point(").append(joint.x).append(", ").append(joint.y).append(")");
        }
        String typeName = type == Type.BINARY ? "Type.BINARY" : type == Type.ANALOG ? "Type.ANALOG" : "null";
        interaction.addString(interaction.getLineIndentionString() + "Wire " + variableName + index + " = " + testFoundationName + ".addWire(new Point[] {" + points
                + "}, " + logicBlockName + ", controlProgram, " + typeName + ", false, true);\n");
    }
}
